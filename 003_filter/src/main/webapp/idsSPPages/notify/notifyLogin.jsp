<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.saml.sp.core.*" %>
<%-- 服务提供者(saml.sp)的登录通知页: IDS推送的登录(trs-ids-cmd: login, 参数userName, 带本应用会话的Cookie)交给SP, 登录本应用会话 --%>
<% ((SimpleServiceProvider) ServiceProviderFactory.getInstance()).doSSOLogin(request, response); %>
