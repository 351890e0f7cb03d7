<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 注册来源regFlg(Base64)存入HttpSession, 普通注册和CA注册都由DoRegisterUserController读取
if (request.getParameter("regFlg") != null) request.getSession().setAttribute("regFlg", request.getParameter("regFlg"));
%><html><head><title>选择注册方式</title></head><body>
<h3>请选择注册方式</h3>
<p><a href="regUser.jsp">普通注册</a></p>
<% if (ids.hasCA()) { %><p><a href="<%= request.getContextPath() %>/<%= h(ids.getCARegUrl()) %>">证书(CA)注册</a></p><% } %>
</body></html>
