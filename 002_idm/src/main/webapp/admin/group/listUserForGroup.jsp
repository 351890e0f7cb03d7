<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.net.URLEncoder,com.calbedor.idm.data.access.PagedList,com.calbedor.idm.data.bo.Group,com.calbedor.idm.data.bo.User,com.calbedor.idm.ui.Operation" %><%@ include file="/WEB-INF/esc.jspf" %><%
if (request.getAttribute("actualCount") == null) {
	request.getRequestDispatcher("do_listUserForGroup.jsp").forward(request, response);
	return;
}
List parentGroups = (List) request.getAttribute("parentGroups");
List subGroups = (List) request.getAttribute("subGroups");
List operations = (List) request.getAttribute("allowedSingleUserOperations");
PagedList pl = (PagedList) request.getAttribute("pl");
%><html><head><title>组织用户</title></head><body>
<p>组织 <%= h(request.getParameter("groupName")) %> 的用户数: <span id="actualCount"><%= request.getAttribute("actualCount") %></span></p>
<% if (parentGroups != null) { %><p>上级组织: <% for (Object g : parentGroups) { %><a href="listUserForGroup.jsp?groupName=<%= h(((Group) g).getGroupName()) %>"><%= h(((Group) g).getDisplayName()) %></a> <% } %></p><% } %>
<% if (subGroups != null) { %><p>下级组织: <% for (Object g : subGroups) { %><a href="listUserForGroup.jsp?groupName=<%= h(((Group) g).getGroupName()) %>"><%= h(((Group) g).getDisplayName()) %></a> <% } %></p><% } %>
<% if (pl != null) { %><table id="users"><tr><th>用户名</th><th>姓名</th><th>操作</th></tr>
<% for (Object u : pl.getItems()) { User user = (User) u; %><tr><td><%= h(user.getUserName()) %></td><td><%= h(user.getTrueName()) %></td><td>
<% if (operations != null) { for (Object o : operations) { Operation op = (Operation) o; %><a href="<%= h(request.getContextPath() + op.getLink().replace("{1}", URLEncoder.encode(user.getUserName(), "UTF-8"))) %>"><%= h(op.getName()) %></a> <% } } %></td></tr>
<% } %></table><% } %>
</body></html>
