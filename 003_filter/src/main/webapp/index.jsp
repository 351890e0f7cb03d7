<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>demoApp</title></head><body>
<p>demoApp: protected page. User: <%= session.getAttribute("loginUser") %></p>
<p><a href="logout.jsp">logout</a></p>
</body></html>
