<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>demoApp login</title></head><body>
<form method="post" action="login.jsp">
User <input name="userName"> Password <input type="password" name="password"> <input type="submit" value="Login">
</form>
</body></html>
