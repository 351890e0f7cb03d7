<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 协作应用可用CA或用户名密码登录(authBy=2): 两种登录都带上协作应用的会话参数; CA登录地址与LoginServlet一样按相对地址
StringBuilder query = new StringBuilder();
for (String n : new String[] { "coAppName", "coSessionId", "gSessionId", "surl" }) {
	String v = request.getParameter(n);
	query.append(query.length() > 0 ? "&" : "?").append(n).append('=').append(URLEncoder.encode(v == null ? "" : v, "UTF-8"));
}
%><html><head><title>选择登录方式</title></head><body>
<h3>请选择登录方式</h3>
<p><a href="<%= request.getContextPath() %>/globalLoginPage.jsp<%= h(query) %>">用户名密码登录</a></p>
<% if (ids != null && ids.isRunning()) { %><p><a href="<%= h(ids.getCALoginUrl()) %><%= h(query) %>">证书(CA)登录</a></p><% } %>
</body></html>
