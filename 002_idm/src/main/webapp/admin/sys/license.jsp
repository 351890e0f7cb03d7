<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/esc.jspf" %><html><head><title>License</title></head><body>
<h3>产品License</h3>
<% if (ids == null || ids.getLicenseServer() == null) { %><p>License服务没有启动.</p><% } else { %>
<p>状态: <%= h(ids.getLicenseStatusAsStr()) %></p>
<p>有效License: <%= ids.noValidLicense() ? "否" : "是" %></p>
<% } if (startError != null) { %><p>启动错误(<%= ids.getStartErrorCode() %>): <%= h(startError.getMessage()) %></p><% } %>
</body></html>
