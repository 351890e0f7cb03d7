<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><html><head><title>注册协作应用</title></head><body>
<% if (actionMessages != null) { %><p class="error"><%= h(actionMessages.getMessageString()) %></p><% } %>
<form method="post" action="do_addCoApp.jsp">
应用名: <input name="coAppName" value="<%= h(request.getParameter("coAppName")) %>"><br>
描述: <input name="coAppDesc" value="<%= h(request.getParameter("coAppDesc")) %>"><br>
根地址: <input name="coAppUrl" value="<%= h(request.getParameter("coAppUrl")) %>"><br>
技术平台: <select name="agentTechPlat"><option>JAVA</option><option>PHP</option><option>ASP.NET</option></select><br>
允许访问的IP: <input name="allowIPs" value="<%= h(request.getParameter("allowIPs")) %>"><br>
所属组织: <input name="relatedGroupName" value="<%= h(request.getParameter("relatedGroupName")) %>"><br>
<input type="submit" value="注册">
</form>
</body></html>
