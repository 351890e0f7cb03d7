<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%
com.calbedor.idm.model.session.ISSOSession s = ids != null && ids.isRunning() ? ids.getSSOSession(request, response, false) : null;
%><html><head><title>管理台登录</title></head><body>
<% if (s != null && s.isLogined()) { %><p>当前登录用户: <%= h(s.getLoginUserName()) %></p><% } else { %>
<form method="post" action="<%= request.getContextPath() %>/admin/do_login.jsp">
用户名: <input name="userName"><br>
密码: <input type="password" name="password"><br>
<input type="submit" value="登录">
</form>
<% } %></body></html>
