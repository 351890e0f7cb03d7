<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.data.bo.CustomField,com.calbedor.idm.model.validator.ActionMessages" %><%@ include file="/WEB-INF/esc.jspf" %><%
// CoAppRegUserServlet在地址中传来注册来源regFlg, DoRegisterUserController从HttpSession中读取
if (request.getParameter("regFlg") != null) request.getSession().setAttribute("regFlg", request.getParameter("regFlg"));
ActionMessages messages = (ActionMessages) request.getAttribute("com.calbedor.idm.action_messages");
Object caStr = request.getAttribute("caStr") != null ? request.getAttribute("caStr") : request.getParameter("caStr");
%><html><head><title>用户注册</title></head><body>
<h3>用户注册</h3>
<% if (messages != null && !messages.isEmpty()) { %><p><%= h(messages.getMessageString()).replace("&lt;br&gt;", "<br>") %></p><% } %>
<form method="post" action="do_regUser.jsp">
<% for (String n : new String[] { "groupName", "regFrom", "regFromUrl" }) { %><input type="hidden" name="<%= n %>" value="<%= h(request.getParameter(n)) %>">
<% } %><input type="hidden" name="caStr" value="<%= h(caStr) %>">
用户名: <input name="userName" value="<%= h(request.getParameter("userName")) %>"><br>
密码: <input type="password" name="newPassword"><br>
确认密码: <input type="password" name="ensurePassword"><br>
<% for (CustomField field : ids.getModelService().getServiceContext().getUserGatewayService().listAllowedAttributeInRegPage(true, true)) {
	if (!"userName".equals(field.getFieldName())) { %><%= h(field.getDisplayName()) %>: <input name="<%= h(field.getFieldName()) %>" value="<%= h(request.getParameter(field.getFieldName())) %>"><br>
<% } } if (ids.getModelService().getVerifyCodeManager().getVerifyCodeConfig().isDisplayVerifyCodeRegPage()) { %>验证码: <input name="verifycode"> <img src="<%= request.getContextPath() %>/VerifyCodeServlet"><br>
<% } %><input type="submit" value="注册">
</form>
</body></html>
