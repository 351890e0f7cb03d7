<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.model.validator.ActionMessages,com.calbedor.idm.model.session.ISSOSession" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 实名认证资料上传; /account/uploadAuthInfo.jsp包含本页, 为用户本人上传(isUserMain)
boolean isUserMain = request.getServletPath().startsWith("/account/");
ActionMessages messages = (ActionMessages) request.getAttribute("com.calbedor.idm.action_messages");
Object userName = request.getAttribute("userName") != null ? request.getAttribute("userName") : request.getParameter("userName");
ISSOSession s = userName == null && ids != null && ids.isRunning() ? ids.getSSOSession(request, response, false) : null;
if (s != null && s.isLogined()) userName = s.getLoginUserName();
%><html><head><title>实名认证</title></head><body>
<h3>上传实名认证资料</h3>
<% if (messages != null && !messages.isEmpty()) { %><p><%= h(messages.getMessageString()).replace("&lt;br&gt;", "<br>") %></p><% } %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/service?idsServiceType=realNameAuthentication">
<input type="hidden" name="isUserMain" value="<%= isUserMain %>">
用户名: <input name="userName" value="<%= h(userName) %>"><br>
昵称: <input name="nickName" value="<%= h(request.getAttribute("nickName")) %>"><br>
证件类型: <select name="certificateType"><option value="idcard">身份证</option><option value="passport">护照</option></select><br>
证件上的姓名: <input name="certificateName" value="<%= h(request.getAttribute("certificateName")) %>"><br>
证件号码: <input name="certificateNum" value="<%= h(request.getAttribute("certificateNum")) %>"><br>
证件照片: <input type="file" name="uploadfile"><br>
<input type="submit" value="上传">
</form>
</body></html>
