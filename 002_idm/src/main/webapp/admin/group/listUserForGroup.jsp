<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.calbedor.idm.data.bo.Group,com.calbedor.idm.ui.Operation" %><%@ include file="/WEB-INF/esc.jspf" %><%
if (request.getAttribute("actualCount") == null) {
	request.getRequestDispatcher("do_listUserForGroup.jsp").forward(request, response);
	return;
}
List parentGroups = (List) request.getAttribute("parentGroups");
List subGroups = (List) request.getAttribute("subGroups");
List operations = (List) request.getAttribute("allowedSingleUserOperations");
%><html><head><title>组织用户</title></head><body>
<p>组织 <%= h(request.getParameter("groupName")) %> 的用户数: <span id="actualCount"><%= request.getAttribute("actualCount") %></span></p>
<% if (parentGroups != null) { %><p>上级组织: <% for (Object g : parentGroups) { %><a href="listUserForGroup.jsp?groupName=<%= h(((Group) g).getGroupName()) %>"><%= h(((Group) g).getDisplayName()) %></a> <% } %></p><% } %>
<% if (subGroups != null) { %><p>下级组织: <% for (Object g : subGroups) { %><a href="listUserForGroup.jsp?groupName=<%= h(((Group) g).getGroupName()) %>"><%= h(((Group) g).getDisplayName()) %></a> <% } %></p><% } %>
<% if (operations != null) { %><p>可用的操作: <% for (Object o : operations) { %><%= h(((Operation) o).getName()) %> <% } %></p><% } %>
</body></html>
