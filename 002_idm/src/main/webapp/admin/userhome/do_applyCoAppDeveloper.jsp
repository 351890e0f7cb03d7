<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
new com.calbedor.idm.view.impl.DoApplyCoAppDeveloperController().handleRequest(request, response, ids);
if (response.isCommitted()) return;
%><html><head><title>申请成为应用开发者</title></head><body>
<p><%= h(request.getAttribute("message")) %></p>
</body></html>
