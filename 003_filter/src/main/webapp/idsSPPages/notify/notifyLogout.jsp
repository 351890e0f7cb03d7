<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.saml.sp.core.*" %>
<%-- 服务提供者(saml.sp)的注销通知页: IDS推送的注销(trs-ids-cmd: logout, 带本应用会话的Cookie)交给SP, 注销本应用会话 --%>
<% SimpleServiceProvider sp = (SimpleServiceProvider) ServiceProviderFactory.getInstance();
if ("ping".equals(request.getHeader("trs-ids-cmd"))) out.print(sp.getCoAppName()); // IDS的应用诊断: 答以应用名
else sp.doSSOLogout(request, response); %>
