<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><% String surl = b64(request.getParameter("encrySuccessUrl")); %><html><head><title>登录未完成</title></head><body>
<p>登录未完成, 错误码: <%= h(request.getParameter("errCode")) %></p>
<% if (surl != null && surl.startsWith("http")) { %><a href="<%= h(surl) %>">返回</a><% } %>
</body></html>
