<%@ page contentType="text/html; charset=UTF-8" import="com.calbedor.idm.util.RequestContext" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 支付平台的异步通知地址(Payment行的notifyUrl, 带paymentType): 结清账单, 处理器向平台应答处理结果
ids.getModelService().getServiceContext().getPaymentService().autoReceive(RequestContext.getWebRequestContext(request, response), request.getParameter("paymentType"));
%>