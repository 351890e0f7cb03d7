<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.saml.sp.core.*" %>
<%-- 服务提供者(saml.sp)的注销通知页: IDS推送的注销(trs-ids-cmd: logout, 带本应用会话的Cookie)交给SP, 注销本应用会话 --%>
<% ((SimpleServiceProvider) ServiceProviderFactory.getInstance()).doSSOLogout(request, response); %>
