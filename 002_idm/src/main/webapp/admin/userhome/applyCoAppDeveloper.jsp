<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><html><head><title>申请成为应用开发者</title></head><body>
<% if (actionMessages != null) { %><p class="error"><%= h(actionMessages.getMessageString()) %></p><% } %>
<form method="post" action="do_applyCoAppDeveloper.jsp">
申请理由: <input name="applyReason" value="<%= h(request.getParameter("applyReason")) %>"><br>
<input type="submit" value="申请">
</form>
</body></html>
