<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>提示</title></head><body>
<p>提示(<%= h(request.getAttribute("code")) %>): <%= h(b64(request.getAttribute("message"))) %></p>
</body></html>
