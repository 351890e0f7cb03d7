<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>服务已停止</title></head><body>
<p>身份服务器没有运行(<%= ids == null ? "" : String.valueOf(ids.getStartErrorCode()) %>): <%= h(startError == null ? null : startError.getMessage()) %></p>
</body></html>
