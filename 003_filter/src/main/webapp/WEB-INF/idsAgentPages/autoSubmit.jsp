<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLDecoder,org.apache.commons.lang.StringEscapeUtils" %>
<html><body onload="document.forms[0].submit()">
<form method="post" action="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("targetUrl")) %>">
<% String params = (String) request.getAttribute("postParameters");
	for (String p : params == null || params.length() == 0 ? new String[0] : params.split("&")) {
		int i = p.indexOf('=');
		String name = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
		String value = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"); %>
<input type="hidden" name="<%= StringEscapeUtils.escapeHtml(name) %>" value="<%= StringEscapeUtils.escapeHtml(value) %>">
<% } %>
</form>
</body></html>
