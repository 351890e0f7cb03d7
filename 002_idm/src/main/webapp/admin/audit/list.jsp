<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.calbedor.idm.data.bo.AuditItem,com.calbedor.idm.data.service.SearchFilter,com.calbedor.idm.model.audit.AuditItemConst" %><%@ include file="/WEB-INF/esc.jspf" %><%@ include file="/WEB-INF/consoleLogin.jspf" %><%
String groupName = request.getParameter("groupName");
SearchFilter sf = new SearchFilter();
sf.addEqCondition("status", AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue());
sf.addAscOrder("createdTimeAsLong");
List<AuditItem> items = ids.getModelService().getAuditItemManager().findAuditItemByFilter(groupName == null || groupName.length() == 0 ? null : groupName, sf, 0, 100);
%><html><head><title>待审核项</title></head><body>
<% if (actionMessages != null) { %><p class="error"><%= h(actionMessages.getMessageString()) %></p><% } %>
<table border="1"><tr><th>用户</th><th>类型</th><th>理由</th><th>操作</th></tr>
<% for (AuditItem item : items) { %><tr><td><%= h(item.getUserName()) %></td><td><%= h(item.getType()) %></td><td><%= h(item.getReason()) %></td><td>
<form method="post" action="do_audit.jsp"><input type="hidden" name="auditItemId" value="<%= item.getId() %>"><input type="hidden" name="groupName" value="<%= h(groupName) %>">
<select name="operate"><option value="pass">通过</option><option value="reject">拒绝</option></select>
拒绝理由: <input name="reason"> <input type="checkbox" name="needNotify" value="true">通知用户 <input type="submit" value="审核"></form>
<a href="detail.jsp?auditItemId=<%= item.getId() %>">详细</a></td></tr>
<% } %></table>
</body></html>
