<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.interact.agent.*,com.calbedor.idm.interact.agent.validator.*,org.apache.commons.lang.StringEscapeUtils" %>
<% IAgentPropertiesValidator v = AgentFactory.getInstance().getPropertiesValidator(); %>
<html><head><title>IDS agent configuration</title></head><body>
<p>WEB-INF/classes/trsids-agent.properties: <%= v.check() ? "OK" : "errors" %></p>
<pre><%= StringEscapeUtils.escapeHtml(v.getDetailCheckResult()) %></pre>
</body></html>
