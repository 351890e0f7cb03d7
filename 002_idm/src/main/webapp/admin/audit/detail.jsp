<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.data.bo.AuditItem" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
int auditItemId = com.calbedor.idm.util.RequestUtil.getParameterAsInt(request, "auditItemId");
AuditItem item = ids.getModelService().getAuditItemManager().getAuditItemById(auditItemId);
%><html><head><title>审核项</title></head><body>
<% if (actionMessages != null) { %><p class="error"><%= h(actionMessages.getMessageString()) %></p><% } %>
<% if (item == null) { %><p>审核项不存在</p><% } else { %>
<p>用户: <%= h(item.getUserName()) %><br>类型: <%= h(item.getType()) %><br>理由: <%= h(item.getReason()) %><br>内容: <%= h(item.getContent()) %><br>状态: <%= h(item.getStatus()) %></p>
<form method="post" action="do_audit.jsp"><input type="hidden" name="auditItemId" value="<%= item.getId() %>"><input type="hidden" name="flag" value="true">
<select name="operate"><option value="pass">通过</option><option value="reject">拒绝</option></select>
拒绝理由: <input name="reason"> <input type="checkbox" name="needNotify" value="true">通知用户 <input type="submit" value="审核"></form>
<% } %></body></html>
