/*
 * Builds the form fields that send a buyer to PayPal and reads back the payment results PayPal
 * returns. start must run first: it sets paymentService and configMgr, which prepare and
 * supportPaymentSSL use. prepare looks up the Payment named by the requestType parameter and takes
 * one of two paths. One posts the tx token back with cmd=_notify-synch; the other echoes every
 * received parameter with cmd=_notify-validate. Both fill the same map keys (orderId, realAmount,
 * moneyType, paymentSatus, res), which isSuccessPay and isFailedPay then read. responseResult
 * instead checks the status stored on the Bill, and the refund methods return fixed false or null
 * values.
 */
package com.calbedor.idm.model.payment.impl;

import org.apache.log4j.Logger;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.SSLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * paypal(贝宝支付)对应的PaymentHandler，用于发送支付请求信息，响应支付结果信息
 */
public class PaypalPaymentHandler implements IPaymentHandler {
	private static final Logger logger = Logger.getLogger(PaypalPaymentHandler.class);

//	 由start方法赋值
	private IDSContext idsCtx;
	/**
	 * Set by start and used by prepare to find the Payment record; it stays null until start has
	 * run.
	 */
	private IPaymentService paymentService;
	/**
	 * Read by supportPaymentSSL to decide whether to install SSL certificates before each outbound
	 * call.
	 */
	private GlobalConfigMgr configMgr;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.model.payment.IPaymentHandler#buildPayBillInfo(com.calbedor.idm
	 * .util.RequestContext, com.calbedor.idm.data.bo.Bill,
	 * com.calbedor.idm.data.bo.Payment)
	 */
	@Override
	public Map<String, String> buildPayBillInfo(RequestContext requestContext,
			Bill bill, Payment payment) throws IdMException {
		// A missing bill or payment gives null rather than an empty map, so callers must check for
		// null.
		Map<String, String> payBillInfo = new HashMap<String, String>();
		if (bill == null) {
			logger.error("input info bill is null," + "requestContext "
					+ requestContext + ",so return null directly.");
			return null;
		}

		if (payment == null) {
			logger.error("input info payment is null,"
					+ "requestContext " + requestContext
					+ ",so return null directly.");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("input info bill:" + bill.toString()
					+ ",payment:"
					+ payment.toString());
		}

		String moneyType = bill.getMoneyType();
		// A bill with no currency falls back to the DOLLAR label; for example, an empty moneyType
		// is sent as that label in currency_code.
		if (StringHelper.isEmpty(moneyType)) {
			moneyType = PaymentConst.CurrencyType.DOLLAR.getLabel();
		}

		// These are PayPal Standard form fields: business is the merchant id, and item_name
		// carries the order id, which PayPal echoes back as item_name and prepare stores as
		// orderId.
		payBillInfo.put("business", payment.getMerId());
		payBillInfo.put("item_name", bill.getOrderId());
		payBillInfo.put("amount", String.valueOf(bill.getAmount()));
		payBillInfo.put("currency_code", moneyType);
		payBillInfo.put("return", payment.getReceiveUrl());
		// _xclick is PayPal's single-item "buy now" command.
		payBillInfo.put("cmd", "_xclick");
		payBillInfo.put("charset", "UTF-8");
		if (logger.isDebugEnabled()) {
			logger.debug("get business:" + payment.getMerId()
					+ ",while bill:" + bill.toString() + ",payment:"
					+ payment.toString());
		}

		return payBillInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.model.IContextModule#start(com.calbedor.idm.model.IDSContext)
	 */
	@Override
	public void start(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		paymentService = idsCtx.getServiceContext().getPaymentService();
		configMgr = idsCtx.getGlobalConfigMgr();

		if (logger.isDebugEnabled()) {
			logger.debug("PaypalPaymentHandler is started.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.model.IContextModule#stop()
	 */
	@Override
	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("PaypalPaymentHandler is stopped.");
		}

	}

	@Override
	public boolean responseResult(RequestContext requestContext, Bill bill,
			Payment payment, boolean isAutoReceive) throws IdMException,
			IOException {
		// Only the exact, case-sensitive strings VERIFIED or SUCCESS count. These match the
		// first-line replies that the validate path and the synch path (RETURN_SUCCESS) can store
		// in res.
		String responseStatus = bill.getResponseStatus();
		if (("VERIFIED".equals(responseStatus)) || ("SUCCESS".equals(responseStatus))) {
			return true;
		}

		return false;
	}
	
	@Override
	public boolean isFailedPay(RequestContext requestContext,Map<String, String> paymentInfo,
			boolean isAutoReceive) throws IdMException, Exception {
//		如果返回信息为空，直接返回false
		if(paymentInfo==null){
			return false;
		}
		// The key is read as "paymentSatus", spelled exactly as prepare and autoPrepare write it.
		// An exception while reading it is treated as a failed payment.
		try {
			return "Failed".equals(paymentInfo.get("paymentSatus"));
		} catch (Exception e) {
			logger.error("error while get failedPay", e);
			return true;
		}
	}

	@Override
	public boolean isSuccessPay(RequestContext requestContext,Map<String, String> paymentInfo, boolean isAutoReceive)
			throws IdMException {
//		如果返回信息为空，直接返回false
		if(paymentInfo==null){
			return false;
		}
		try {
			// Only "Completed" is success and only "Failed" is failure, so a status such as
			// "Pending" makes both checks return false.
			return "Completed".equals(paymentInfo.get("paymentSatus"));
		} catch (Exception e) {
			logger.error("error while get is success Pay", e);
			return false;
		}
	}

	/**
	 * Stored as res by the synch path when PayPal's reply body starts with SUCCESS; otherwise res
	 * stays "".
	 */
	private static final String RETURN_SUCCESS = "SUCCESS";

	@Override
	public Map<String, String> prepare(RequestContext requestContext,
			boolean isAutoReceive) throws IdMException {
//		取请求参数中的requestType
		String requestType = requestContext.getParameter("requestType");
//		取出对应的paypal平台信息
		Payment payment = paymentService.findPaymenByName(requestContext, requestType);
		// A missing record or empty paymentUrl stops both flows, because each one posts to that
		// URL.
		if(payment==null||StringHelper.isEmpty(payment.getPaymentUrl())){
			logger.error("get paypal payment is null or paymentUrl is empty,"
					+" while requestType[" + requestType
					+ "] ,so return.");
			throw new IdMException("贝宝支付平台支付地址为空!");
		}
		Map<String, String> paymentInfo = new HashMap<String, String>();
		// isAutoReceive false means the buyer came back to the return page with a tx token; true
		// means PayPal pushed a notification whose parameters are echoed back.
		if(!isAutoReceive){
			paymentInfo = prepare(requestContext, payment,paymentInfo);
			return paymentInfo;
		}
//		否则采用自动发送
		paymentInfo = autoPrepare(requestContext, payment,paymentInfo);
		return paymentInfo;
	}

	/**
	 * 采用主动回调方式，获取paypal平台返回的支付结果信息<br>
	 * 此过程将重新向paypal平台发送http请求！
	 */
	private Map<String, String> prepare(RequestContext requestContext,
			Payment payment, Map<String, String> paymentInfo) throws IdMException {
		Properties props = new Properties();
		String res = "";
		
//		取出交易流水号，连同cmd与平台密钥封装后发送http请求
		String tx = requestContext.getParameter("tx");
		// Without tx there is nothing to ask PayPal about, so the request fails before any network
		// call.
		if (StringHelper.isEmpty(tx)) {
			logger.error("input info tx is null from paypal payment,"
					+ "while RequestContext[" + requestContext + "].");
			throw new IdMException("从贝宝获取的交易标记为空!");
		}
		
		// The SSL settings must be in place before HttpClient opens the connection.
		supportPaymentSSL();
		
		String paymentUrl = payment.getPaymentUrl();
		PostMethod paypalMethodPost = new PostMethod(paymentUrl);
		paypalMethodPost.addParameter("cmd", "_notify-synch");
		paypalMethodPost.addParameter("tx", tx);
		// "at" is PayPal's identity token, taken here from the payment's secretKey.
		paypalMethodPost.addParameter("at", payment.getSecretKey());

		HttpClient httpClient = new HttpClient();
		try {
			int statusCode = httpClient.executeMethod(paypalMethodPost);
			// A non-2xx status throws here, but the outer catch turns it into the generic
			// send-failure IdMException.
			if (statusCode < 200 || statusCode >= 300) {
				logger.error("HTTP request failed: response status code '" + statusCode
						+ "' received where 2xx expected");
				throw new IdMException("HTTP请求失败，返回响应码:" + statusCode);
			}

			String responsePost = new String(
					paypalMethodPost.getResponseBody(), "utf-8");

			if (!StringHelper.isEmpty(responsePost)) {
				if (responsePost != null && responsePost.startsWith("SUCCESS")) {
					res = RETURN_SUCCESS;
				}
			}

			// Properties parses the key=value lines after the first line. For example,
			// "SUCCESS\nitem_name=A100\npayment_gross=9.99\nmc_currency=USD\npayment_status=Completed"
			// gives orderId A100, realAmount 9.99, moneyType USD, paymentSatus Completed and res
			// SUCCESS.
			props.load(paypalMethodPost.getResponseBodyAsStream());
			paymentInfo.put("orderId", PropertyUtil.getPropertyByEncoding(props,
					"item_name", "UTF-8"));// 返回的订单号
			paymentInfo.put("realAmount", PropertyUtil.getPropertyByEncoding(
					props, "payment_gross", "UTF-8"));// 实际支付的金额
			paymentInfo.put("moneyType", PropertyUtil.getPropertyByEncoding(props,
					"mc_currency", "UTF-8"));// 交易的钱币类型
			paymentInfo.put("paymentSatus", PropertyUtil.getPropertyByEncoding(
					props, "payment_status", "UTF-8"));// 实际支付的状态
			paymentInfo.put("res", res);
		} catch (Exception e) {
			logger.error("error while get paypal payment result info,", e);
			throw new IdMException("贝宝发送支付请求发生异常!");
		}
		return paymentInfo;
	}

	/**
	 * 采用自动发送方式，获取paypal平台返回的支付结果信息
	 */
	private Map<String, String> autoPrepare(RequestContext requestContext,
			Payment payment, Map<String, String> paymentInfo) throws IdMException {
		String res = "";
		try {
			Enumeration paramNames = requestContext.getParameterNames();
			// PayPal validates a notification only when it gets back the same parameters prefixed
			// by cmd=_notify-validate. For example, item_name=A1 and payment_status=Completed
			// become "cmd=_notify-validate&item_name=A1&payment_status=Completed", in the order
			// getParameterNames yields. Values are URL-encoded but names are not.
			StringBuffer strBuffer = new StringBuffer("cmd=_notify-validate");
			while (paramNames.hasMoreElements()) {
				String paramName = (String) paramNames.nextElement();
				String paramValue = requestContext.getParameter(paramName);
				strBuffer.append("&").append(paramName).append("=")
						.append(URLEncoder.encode(paramValue, "UTF-8"));
			}

			supportPaymentSSL();

			URL url = new URL(payment.getPaymentUrl());
			// The cast requires paymentUrl to be an https URL.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// The request body is written and closed before the input stream is opened, which is
			// what sends the POST.
			PrintWriter writer = new PrintWriter(connection.getOutputStream());
			writer.println(strBuffer.toString());
			writer.close();
			if (logger.isDebugEnabled()) {
				logger.debug("send paypal response info["
						+ strBuffer.toString() + "].");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			// Only the first reply line (for example VERIFIED or INVALID) becomes res; an empty
			// reply gives null.
			res = reader.readLine();

			reader.close();

			// Result fields come from the notification's own parameters, not from the validation
			// reply. realAmount here uses mc_gross, while the synch path uses payment_gross.
			paymentInfo.put("orderId",requestContext.getParameter("item_name"));// 返回的订单号
			paymentInfo.put("realAmount", requestContext.getParameter("mc_gross"));// 实际支付的金额
			paymentInfo.put("moneyType",requestContext.getParameter("mc_currency"));// 交易的钱币类型
			paymentInfo.put("paymentSatus",requestContext.getParameter("payment_status"));// 实际支付的状态
			paymentInfo.put("res", res);
			
			return paymentInfo;
		} catch (IOException e) {
			logger.error("error while get paypal payment result info,", e);
			throw new IdMException("贝宝发送支付请求发生异常!");
		}
	}

	/**
	 * 设置SSL配置
	 */
	private void supportPaymentSSL() {
		// SSL setup is off unless sys.system.payment.ssl is true, and both passwords default to
		// empty strings.
		boolean supportPaypalSSL = configMgr.getConfigValueAsBool(
				"sys.system.payment.ssl", false);
		if (supportPaypalSSL) {
			SSLUtil.setSSLCertificates(
					configMgr.getConfigValue(
							"sys.system.payment.ssl.keyStore.password", ""),
					configMgr.getConfigValue(
							"sys.system.payment.ssl.trustStore.password", ""));
		}
	}

	/**
	 * Refund operations return false or null without reading their arguments.
	 */
	@Override
	public boolean depositBackResult(RequestContext requestContext,
			RefundOrder refundOrder, Bill bill, Payment payment)
			throws IdMException {
		return false;
	}

	@Override
	public Map<String, String> buildRefundInfo(RequestContext requestContext,
			RefundOrder refundOrder, Payment payment, Bill bill) throws Exception {
		return null;
	}

	@Override
	public boolean refundResponseResult(RequestContext requestContext,
			RefundOrder refundOrder, Bill bill, Payment payment,
			String responseInfo) throws IdMException {
		return false;
	}

	@Override
	public boolean refundResult(RequestContext requestContext,
			RefundOrder refundOrder, Bill bill, Payment payment)
			throws IdMException {
		return false;
	}
}
