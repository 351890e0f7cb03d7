<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.model.federate.IFederatedAuthServer,com.calbedor.idm.model.session.ISSOSession" %><%@ include file="/WEB-INF/esc.jspf" %><%
// OAuthAuthorizeProcessor转来: 已登录用户决定是否授权应用client_id; 决定地址由联合认证服务器生成, 同时授权信息记为该用户的(取用户时凭它)
IFederatedAuthServer federatedAuthServer = ids.getModelService().getFederatedAuthServer();
ISSOSession s = ids.getSSOSession(request, response, false);
String clientId = (String) request.getAttribute("client_id");
%><html><head><title>授权</title></head><body>
<p>应用<%= h(clientId) %>请求访问您的账号信息, 是否授权?</p>
<a href="<%= h(request.getContextPath() + federatedAuthServer.buildDecisionUri("allow", clientId, s)) %>">授权</a>
<a href="<%= h(request.getContextPath() + federatedAuthServer.buildDecisionUri("deny", clientId, s)) %>">拒绝</a>
</body></html>
