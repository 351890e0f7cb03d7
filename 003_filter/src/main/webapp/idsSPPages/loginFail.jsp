<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- 服务提供者(saml.sp)登录失败后转到的页面 --%>
<html><head><title>登录失败</title></head><body>
<p>登录失败<%= request.getParameter("sp.simple.login.fail.message") == null ? "" : ": " + StringEscapeUtils.escapeHtml(request.getParameter("sp.simple.login.fail.message")) %></p>
<a href="<%= request.getContextPath() %>/">返回</a>
</body></html>
