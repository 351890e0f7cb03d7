<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
new com.calbedor.idm.view.impl.DoApplyCoAppController().handleRequest(request, response, ids);
if (response.isCommitted()) return;
com.calbedor.idm.data.bo.CoApp coApp = (com.calbedor.idm.data.bo.CoApp) request.getAttribute("coApp");
%><html><head><title>注册协作应用</title></head><body>
<p>协作应用 <%= h(coApp.getCoAppName()) %> 已注册, 状态: <%= h(coApp.getStatus()) %></p>
<a href="addCoApp.jsp">继续注册</a>
</body></html>
