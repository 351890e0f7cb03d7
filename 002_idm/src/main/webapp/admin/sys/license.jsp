<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%
com.calbedor.idm.model.session.ISSOSession s = ids != null && ids.isRunning() ? ids.getSSOSession(request, response, false) : null;
boolean logined = s != null && s.isLogined();
String answer = null;
if (logined && request.getParameter("licenseCode") != null) {
	// 写入注册码并以之重启服务; License服务器拒绝时给出它的回答
	try {
		ids.regLicense(request.getParameter("licenseCode"));
		answer = "注册成功";
	} catch (Exception e) {
		answer = e.getMessage();
	}
}
%><html><head><title>License</title></head><body>
<h3>产品License</h3>
<% if (ids == null || ids.getLicenseServer() == null) { %><p>License服务没有启动.</p><% } else { %>
<p>状态: <%= h(ids.getLicenseStatusAsStr()) %></p>
<p>有效License: <%= ids.noValidLicense() ? "否" : "是" %></p>
<% if (logined) { %><p>注册用户码: <%= h(ids.getRegUserCode()) %></p>
<% if (answer != null) { %><p>注册结果: <%= h(answer) %></p><% } %>
<form method="post" action="license.jsp">
注册码: <textarea name="licenseCode" rows="6" cols="60"></textarea><br>
<input type="submit" value="注册">
</form>
<% } else { %><p><a href="../login.jsp">登录</a>后输入注册码.</p><% } } if (startError != null) { %><p>启动错误(<%= ids.getStartErrorCode() %>): <%= h(startError.getMessage()) %></p><% } %>
</body></html>
