<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.model.session.ISSOSession,com.calbedor.idm.util.RequestContext" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 支付平台的同步返回地址(Payment行的receiveUrl, 带paymentType): 结清账单后转到协作应用的返回地址
ISSOSession s = ids.getSSOSession(request, response, false);
if (s != null && s.isLogined()) request.setAttribute("loginUserName", s.getLoginUserName());
ids.getModelService().getServiceContext().getPaymentService().receive(RequestContext.getWebRequestContext(request, response), request.getParameter("paymentType"));
%>