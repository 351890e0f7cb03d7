<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>服务器错误</title></head><body>
<p>服务器错误(<%= ids == null ? "" : String.valueOf(ids.getStartErrorCode()) %>): <%= h(startError == null ? null : startError.getMessage()) %></p>
</body></html>
