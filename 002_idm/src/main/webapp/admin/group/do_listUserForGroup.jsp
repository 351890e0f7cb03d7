<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
new com.calbedor.idm.view.impl.DoListUserForGroupController().handleRequest(request, response, ids);
request.getRequestDispatcher("listUserForGroup.jsp").forward(request, response);
%>
