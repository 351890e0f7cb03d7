<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
new com.calbedor.idm.view.impl.DoAuditController().handleRequest(request, response, ids);
%>
