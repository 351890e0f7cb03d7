<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.data.bo.CustomField,com.calbedor.idm.model.notification.INotificationSender,com.calbedor.idm.model.notification.sender.impl.HttpNotificationSender" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
String senderClass = request.getParameter("senderClass");
if (senderClass == null || senderClass.length() == 0) senderClass = "com.calbedor.idm.haier.HaierKSDSPNotificationSender";
INotificationSender sender = null;
try {
	sender = ids.getModelService().getNotificationServer().getSenderManager().newSenderInstance(senderClass);
} catch (Exception e) {
}
%><html><head><title>新建消息发送器</title></head><body>
<% if (actionMessages != null) { %><p class="error"><%= h(actionMessages.getMessageString()) %></p><% } %>
<form method="post" action="do_addSender.jsp">
英文名称: <input name="senderName" value="<%= h(request.getParameter("senderName")) %>"><br>
显示名称: <input name="senderDisplayName" value="<%= h(request.getParameter("senderDisplayName")) %>"><br>
描述: <input name="description" value="<%= h(request.getParameter("description")) %>"><br>
发送器: <select name="senderClass"><option value="com.calbedor.idm.haier.HaierKSDSPNotificationSender">示例品牌SP发送器</option><option value="input">其它(填写类名)</option></select>
<input name="senderClassByInput" value="<%= h(senderClass) %>"><br>
<% if (sender instanceof HttpNotificationSender) { for (CustomField field : ((HttpNotificationSender) sender).getAllFieldDefinitions()) { %>
<%= h(field.getDisplayName()) %>: <input name="<%= h(field.getFieldName()) %>" type="<%= "Password".equals(field.getFormElementType()) ? "password" : "text" %>"><br>
<% } } %>
<input type="submit" value="创建">
</form>
</body></html>
