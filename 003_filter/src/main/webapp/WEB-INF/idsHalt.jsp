<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>demoApp</title></head><body>
<p>The identity server cannot be reached; please try again later.</p>
<pre><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("com.calbedor.ids.agent.exception"))) %></pre>
</body></html>
