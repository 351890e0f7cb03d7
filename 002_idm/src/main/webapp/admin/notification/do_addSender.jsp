<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
new com.calbedor.idm.view.impl.DoAddSenderController().handleRequest(request, response, ids);
if (response.isCommitted()) return;
%><html><head><title>新建消息发送器</title></head><body>
<p>消息发送器 <%= h(request.getParameter("senderName")) %> 已创建</p>
<a href="addSender.jsp">继续新建</a>
</body></html>
