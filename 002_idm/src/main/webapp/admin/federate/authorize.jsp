<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.util.UrlUtil" %><%@ include file="/WEB-INF/esc.jspf" %><%
// OAuthAuthorizeProcessor转来: 已登录用户决定是否授权应用client_id; 回调地址按授权请求的enc还原
String redirectUri = request.getParameter("redirect_uri");
if ("base64".equalsIgnoreCase(request.getParameter("enc"))) redirectUri = Base64Util.decode(UrlUtil.decode(redirectUri), "utf-8");
%><html><head><title>授权</title></head><body>
<p>应用<%= h(request.getAttribute("client_id")) %>请求访问您的账号信息, 是否授权?</p>
<form method="post" action="<%= request.getContextPath() %>/service?idsServiceType=federatedAuth&amp;method=decision">
<input type="hidden" name="client_id" value="<%= h(request.getAttribute("client_id")) %>">
<input type="hidden" name="redirect_uri" value="<%= h(UrlUtil.encode(redirectUri)) %>">
<button type="submit" name="oauthDecision" value="allow">授权</button>
<button type="submit" name="oauthDecision" value="deny">拒绝</button>
</form>
</body></html>
