<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%
Object err = request.getAttribute("errMessage");
if (err == null) err = b64(request.getParameter("errMessage"));
boolean showCode = ids != null && ids.isRunning() && ids.getModelService().getVerifyCodeManager().showVeifyCode(request, response);
%><html><head><title>登录</title></head><body>
<h3>统一身份认证</h3>
<% if ("fail".equals(request.getParameter("loginResult"))) { %><p>登录失败(<%= h(request.getParameter("errCode")) %>): <%= h(err) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/GlobalLoginServlet">
<% for (String n : new String[] { "coAppName", "coSessionId", "gSessionId", "surl" }) { %><input type="hidden" name="<%= n %>" value="<%= h(request.getParameter(n)) %>">
<% } %>用户名: <input name="userName"><br>
密码: <input type="password" name="password"><br>
<% if (showCode) { %>验证码: <input name="verifycode"> <img src="<%= request.getContextPath() %>/VerifyCodeServlet"><br>
<% } %><input type="checkbox" name="al" value="1">一个月内自动登录<input type="hidden" name="cookieTime" value="1"><br>
<input type="submit" value="登录">
</form>
</body></html>
