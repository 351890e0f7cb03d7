<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>按顺序审核</title></head><body>
<p>审核项 <%= h(request.getParameter("items")) %> 之前还有该用户待审核的项, 请先审核较早的项, 或批量审核该用户的所有待审核项.</p>
<form method="post" action="do_audit.jsp"><input type="hidden" name="isBatchOp" value="true"><input type="hidden" name="childId" value="<%= h(request.getParameter("items")) %>">
<input type="hidden" name="groupName" value="<%= h(request.getParameter("groupName")) %>">
<select name="operate"><option value="pass">通过</option><option value="reject">拒绝</option></select>
拒绝理由: <input name="reason"> <input type="submit" value="批量审核"></form>
<a href="list.jsp?groupName=<%= h(request.getParameter("groupName")) %>">返回</a>
</body></html>
