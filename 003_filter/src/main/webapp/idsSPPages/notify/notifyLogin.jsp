<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.saml.sp.core.*" %>
<%-- 服务提供者(saml.sp)的登录通知页: 推送的登录(trs-ids-cmd: login, 由IDSWrapper.postNotifyAppLogin发出, IDS本身不发送, 参数userName, 带本应用会话的Cookie)交给SP, 登录本应用会话 --%>
<% SimpleServiceProvider sp = (SimpleServiceProvider) ServiceProviderFactory.getInstance();
if ("ping".equals(request.getHeader("trs-ids-cmd"))) out.print(sp.getCoAppName()); // IDS的应用诊断: 答以应用名
else sp.doSSOLogin(request, response); %>
