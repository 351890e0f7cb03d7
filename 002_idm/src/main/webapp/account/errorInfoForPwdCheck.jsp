<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><% String surl = b64(request.getParameter("encrySuccessUrl")); %><html><head><title>密码强度不够</title></head><body>
<p>用户<%= h(request.getParameter("userName")) %>的密码强度不够, 不能登录(错误码: <%= h(request.getParameter("errCode")) %>). 请修改密码后再登录.</p>
<% if (surl != null && surl.startsWith("http")) { %><a href="<%= h(surl) %>">返回</a><% } %>
</body></html>
