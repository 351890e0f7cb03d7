<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.exception.IdMException,com.calbedor.idm.model.auth.request.AuthnRequestHelper,com.calbedor.idm.util.RequestUtil" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 管理台登录: 与其它登录入口一样经登录控制器登录, 协作应用为ids
if (ids == null || !ids.isRunning()) {
	response.sendRedirect(request.getContextPath() + "/admin/halt.jsp");
	return;
}
request.setCharacterEncoding(ids.getEncoding());
String userName = RequestUtil.getParameterAndTrim(request, "userName");
String error = "用户名或密码错误";
try {
	if (ids.getModelService().getLoginController().login(AuthnRequestHelper.buildSimpleAuthnRequest(false, null, null, userName,
			request.getParameter("password"), RequestUtil.getParameterSafe(request, "sourceName"), "ids",
			RequestUtil.getRemoteAddr(request, ids.getOriginalClientIPHttpHeaderToken())), ids.getSSOSession(request, response, true).getId(), null)) {
		// 没有有效License时先到注册License页
		response.sendRedirect(request.getContextPath() + (ids.noValidLicense() ? "/admin/sys/license.jsp" : "/admin/login.jsp"));
		return;
	}
} catch (IdMException e) {
	error = e.getMessage();
}
%><html><head><title>管理台登录</title></head><body>
<p>用户<%= h(userName) %>登录失败: <%= h(error) %></p>
<a href="login.jsp">重新登录</a>
</body></html>
