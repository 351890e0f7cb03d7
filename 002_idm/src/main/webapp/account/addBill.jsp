<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.calbedor.idm.data.bo.*,com.calbedor.idm.data.access.PagedList,com.calbedor.idm.exception.IdMException,com.calbedor.idm.model.session.ISSOSession,com.calbedor.idm.util.RequestContext,com.calbedor.idm.view.impl.account.AddBillController" %><%@ include file="/WEB-INF/esc.jspf" %><%
// 协作应用的订单经AddBillController成为账单; 用户选定支付平台(paymentId)后, 账单记下该平台, 其处理器生成的参数提交到支付平台
request.setCharacterEncoding(ids.getEncoding());
ISSOSession s = ids.getSSOSession(request, response, false);
if (s != null && s.isLogined()) request.setAttribute("loginUserName", s.getLoginUserName());
try {
	new AddBillController().handleRequest(request, response, ids);
} catch (IdMException e) {
	%><html><head><title>支付</title></head><body><p><%= h(e.getMessage()) %></p></body></html><%
	return;
}
Bill bill = (Bill) request.getAttribute("bill");
List payments = ((PagedList) request.getAttribute("paymentsPagedList")).getItems();
for (int i = 0; i < payments.size(); i++) {
	Payment payment = (Payment) payments.get(i);
	if (!String.valueOf(payment.getId()).equals(request.getParameter("paymentId"))) continue;
	RequestContext rc = RequestContext.getWebRequestContext(request, response);
	bill.setPaymentId(String.valueOf(payment.getId()));
	ids.getModelService().getServiceContext().getPaymentService().updateBill(rc, bill);
	Map<String, String> payInfo = payment.getPaymentHandler().buildPayBillInfo(rc, bill, payment);
	%><html><head><title>支付</title></head><body onload="document.forms[0].submit()">
<form method="post" action="<%= h(payment.getPaymentUrl()) %>">
<% for (Map.Entry<String, String> e : payInfo.entrySet()) { %><input type="hidden" name="<%= h(e.getKey()) %>" value="<%= h(e.getValue()) %>">
<% } %><input type="submit" value="前往<%= h(payment.getDisplayName()) %>支付">
</form></body></html><%
	return;
}
%><html><head><title>支付</title></head><body>
<p>订单号: <%= h(bill.getOrderId()) %>, 商品: <%= h(bill.getTradeName()) %>, 金额: <%= h(bill.getAmount()) %> <%= h(bill.getMoneyType()) %>, 账户余额: <%= h(request.getAttribute("account")) %></p>
<% for (int i = 0; i < payments.size(); i++) { Payment payment = (Payment) payments.get(i); %><form method="post" action="addBill.jsp">
<% for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) { String name = (String) names.nextElement(); %><input type="hidden" name="<%= h(name) %>" value="<%= h(request.getParameter(name)) %>">
<% } %><input type="hidden" name="paymentId" value="<%= payment.getId() %>"><input type="submit" value="<%= h(payment.getDisplayName()) %>">
</form>
<% } %></body></html>
