<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.util.Base64Util,org.apache.commons.lang.StringEscapeUtils" %>
<%-- 服务提供者(saml.sp)的自动提交页: 把请求属性提交到Base64编码的targetURL(IDS) --%>
<html><body onload="document.forms[0].submit()">
<form method="post" action="<%= StringEscapeUtils.escapeHtml(Base64Util.decodeWithoutFilterXSS((String) request.getAttribute("targetURL"), "UTF-8")) %>">
<% for (String name : new String[] { "request_type", "coAppName", "coSessionId", "RelayState", "queryString", "postParameters",
		"sp.simple.selfLoginPage.userName.vale", "sp.simple.selfLoginPage.password.value", "afterLoginOK.gotoUrl", "afterLoginFail.gotoUrl" }) {
	if (request.getAttribute(name) != null) { %><input type="hidden" name="<%= name %>" value="<%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute(name))) %>">
<% } } %></form>
</body></html>
