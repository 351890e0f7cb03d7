<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.view.impl.DoRegisterUserController" %><%@ include file="/WEB-INF/esc.jspf" %><%
request.setCharacterEncoding(ids.getEncoding());
new DoRegisterUserController().handleRequest(request, response, ids);
// 没有结果提示时, 控制器已带着校验信息转回注册页
if (request.getAttribute("prompt") == null) return;
%><html><head><title>用户注册</title></head><body>
<p><%= h(request.getAttribute("prompt")) %></p>
<% if (!Boolean.TRUE.equals(request.getAttribute("successful"))) { %><a href="regUser.jsp">返回</a><% } %>
</body></html>
