/*
 * Builds the signed parameter set for an online card payment request and verifies the signed reply
 * that comes back. buildPayBillInfo fills a sorted map from the bill and the merchant's payment
 * settings. It then signs that map through signMap: joinMapValue joins every pair, the MD5 hex of
 * the merchant secret key is appended, and md5 hashes the result again. prepare copies the reply's
 * request parameters into a status map that isSuccessPay and isFailedPay read. responseResult
 * rebuilds the reply fields in a sorted map and checks them with checkSign, which uses the same
 * scheme. The class keeps no mutable state; only the logger and the string constants are shared.
 */
package com.calbedor.idm.model.payment.impl;

import org.apache.log4j.Logger;
import com.calbedor.dev4.jdk16.utils.BigDecimalUtil;
import com.calbedor.dev4.jdk16.utils.DateUtil;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 银联在线支付
 */
public class UpopPaymentHandler implements IPaymentHandler {

	private static final Logger logger = Logger
			.getLogger(UpopPaymentHandler.class);

	/**
	 * Protocol version written into the version field of each request.
	 */
	public static final String version = "1.0.0";

	/**
	 * Charset announced in the request, and the same encoding md5 uses when it turns text into
	 * bytes.
	 */
	public static final String charset = "UTF-8";

	/**
	 * The only sign method that signMap and checkSign compute; it is also sent as signMethod.
	 */
	public static final String signType = "MD5";

	public static final String signType_SHA1withRSA = "SHA1withRSA";

	public UpopPaymentHandler() {
	}

	/**
	 * Returns null when bill or payment is missing, and otherwise a map that already holds its
	 * signature.
	 */
	@Override
	public Map<String, String> buildPayBillInfo(
			RequestContext requestContext, Bill bill, Payment payment)
			throws IdMException {
		if (bill == null) {
			logger.error("input info bill is null by UpopPaymentHandler,"
					+ "requestContext " + requestContext
					+ ",so return null directly.");
			return null;
		}
		if (payment == null) {
			logger.error("input info payment is null by UpopPaymentHandler,"
					+ "requestContext " + requestContext
					+ ",so return null directly.");
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("input info bill:" + bill.toString() + ",payment:"
					+ payment.toString());
		}

		// Used when no CurrencyType label equals the bill's money type. If several labels matched,
		// the last one in enum order would win.
		String currenyType = "156";
		for (PaymentConst.CurrencyType currency : PaymentConst.CurrencyType.values()) {
			if (currency.getLabel().equals(bill.getMoneyType())) {
				currenyType = currency.getUpopValue();
			}
		}

		/**
		 * 获取配置参数
		 */
		String merId = payment.getMerId();
		String merAbbr = payment.getMerAbbr();
		String frontEndUrl = payment.getReceiveUrl();
		String backEndUrl = payment.getNotifyUrl();

		// TreeMap keeps the keys in alphabetical order, which fixes the order signMap joins them
		// in. Empty-string fields are still joined, as "key=".
		Map<String, String> payBillInfo = new TreeMap<String, String>();

		payBillInfo.put("acqCode", "");
		payBillInfo.put("backEndUrl", backEndUrl);
		payBillInfo.put("charset", charset);
		payBillInfo.put("commodityDiscount", "0");
		payBillInfo.put("commodityName", "");
		payBillInfo.put("commodityQuantity", "");
		payBillInfo.put("commodityUnitPrice", "");
		payBillInfo.put("commodityUrl", "");
		payBillInfo.put("customerIp", requestContext.getClientIP());
		payBillInfo.put("customerName", "");
		payBillInfo.put("defaultBankNumber", "");
		payBillInfo.put("defaultPayType", "");
		payBillInfo.put("frontEndUrl", frontEndUrl);
		payBillInfo.put("merAbbr", merAbbr);
		payBillInfo.put("merCode", "");
		payBillInfo.put("merId", merId);
		payBillInfo.put("merReserved", "");
		// Converts the amount to the smallest unit by multiplying by 100 and taking intValue, so
		// an amount of 12.34 is sent as 1234.
		payBillInfo.put("orderAmount", String.valueOf(BigDecimalUtil.multiply(
				bill.getAmount(), BigDecimal.valueOf(100)).intValue()));
		payBillInfo.put("orderCurrency", currenyType);
		payBillInfo.put("orderNumber", bill.getOrderId());
		payBillInfo.put("orderTime",
				DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss"));
		payBillInfo.put("origQid", "");
		payBillInfo.put("transTimeout", "300000");
		payBillInfo.put("transType", "01");
		payBillInfo.put("transferFee", "");
		payBillInfo.put("version", version);

		// The signature is computed before signature and signMethod are put into the map, so
		// neither is part of the signed text. Adding them first would change the hash.
		payBillInfo.put("signature",
				this.signMap(payBillInfo, signType, payment.getSecretKey()));
		payBillInfo.put("signMethod", signType);

		return payBillInfo;
	}

	/**
	 * 签名
	 */
	private String signMap(Map<String, String> map, String signType,
			String signKey) {
		// The hashed text is every key=value pair in map order, each followed by '&', plus the MD5
		// hex of the key. For the map {a=1, b=} and key k this is "a=1&b=&" + md5("k"). Any other
		// sign type gives null.
		if ("MD5".equalsIgnoreCase(signType)) {
			String joinMapValue = joinMapValue(map, '&') + md5(signKey);
			String signature = md5(joinMapValue);
			return signature;
		}
		return null;
	}

	private String joinMapValue(Map<String, String> map, char connector) {
		// Each entry becomes key=value followed by the connector, including after the last entry,
		// and a null value leaves just "key=". For example, {a=1, b=null} gives "a=1&b=&".
		StringBuffer b = new StringBuffer();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			b.append(entry.getKey()).append('=');
			if (entry.getValue() != null) {
				b.append(entry.getValue());
			}
			b.append(connector);
		}
		return b.toString();
	}

	/**
	 * md5 加密
	 */
	private String md5(String txt) {
		// Null input gives null rather than a hash.
		if (txt == null) {
			return null;
		}
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			msgDigest.update(txt.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			logger.error("md5[" + txt + "] error,", e);
			return txt;
		} catch (UnsupportedEncodingException e) {
			logger.error("md5[" + txt + "] error,", e);
			return txt;
		}
		// Each byte is masked to 0–255 and written as two lowercase hex digits, padding single
		// digits with "0"; byte 0x0A becomes "0a", so the 16-byte digest always yields 32
		// characters.
		byte[] bytes = msgDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & bytes[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & bytes[i]));
			}
		}
		return md5StrBuff.toString();
	}

	/**
	 * Exact complement of isSuccessPay: a null map, a missing status or any status other than "00"
	 * counts as failure.
	 */
	@Override
	public boolean isFailedPay(RequestContext requestContext,
			Map<String, String> paymentInfo, boolean isAutoReceive)
			throws IdMException, Exception {
		if (paymentInfo == null) {
			return true;
		}
		return !"00".equals(paymentInfo.get("paymentSatus"));
	}

	/**
	 * Success needs the status stored by prepare under paymentSatus to be exactly "00".
	 */
	@Override
	public boolean isSuccessPay(RequestContext requestContext,
			Map<String, String> paymentInfo, boolean isAutoReceive)
			throws IdMException, Exception {
		if (paymentInfo == null) {
			return false;
		}
		return "00".equals(paymentInfo.get("paymentSatus"));
	}

	@Override
	public Map<String, String> prepare(RequestContext requestContext,
			boolean isAutoReceive) throws IdMException {
		// Copies reply parameters without checking the signature. respCode is stored under the key
		// paymentSatus, which isSuccessPay and isFailedPay read.
		Map<String, String> paymentInfo = new HashMap<String, String>();
		paymentInfo.put("charset", requestContext.getParameter("charset"));
		paymentInfo.put("cupReserved",
				requestContext.getParameter("cupReserved"));
		paymentInfo.put("exchangeDate",
				requestContext.getParameter("exchangeDate"));
		paymentInfo.put("exchangeRate",
				requestContext.getParameter("exchangeRate"));
		paymentInfo.put("merAbbr", requestContext.getParameter("merAbbr"));
		paymentInfo.put("merId", requestContext.getParameter("merId"));
		
		// The reply amount comes in the smallest unit and is divided by 100, so "1234" becomes
		// 12.34 under realAmount. This reverses the multiplication in buildPayBillInfo.
		String orderAmount = requestContext.getParameter("orderAmount");
		orderAmount = String.valueOf(BigDecimalUtil.divide(
				BigDecimalUtil.parse(orderAmount), BigDecimalUtil.parse("100"),
				2));
		paymentInfo.put("realAmount", orderAmount);

		// Reverse of the currency lookup in buildPayBillInfo. With no match, including a null
		// orderCurrency, the RMB label is kept.
		String orderCurrency = requestContext.getParameter("orderCurrency");
		String currenyType = PaymentConst.CurrencyType.RMB.getLabel();
		for (PaymentConst.CurrencyType currency : PaymentConst.CurrencyType.values()) {
			if (currency.getUpopValue().equals(orderCurrency)) {
				currenyType = currency.getLabel();
			}
		}
		paymentInfo.put("moneyType", currenyType);

		paymentInfo.put("orderId", requestContext.getParameter("orderNumber"));
		paymentInfo.put("qid", requestContext.getParameter("qid"));
		paymentInfo.put("paymentSatus", requestContext.getParameter("respCode"));
		paymentInfo.put("respMsg", requestContext.getParameter("respMsg"));
		paymentInfo.put("respTime", requestContext.getParameter("respTime"));
		paymentInfo.put("settleAmount",
				requestContext.getParameter("settleAmount"));
		paymentInfo.put("settleCurrency",
				requestContext.getParameter("settleCurrency"));
		paymentInfo.put("settleDate", requestContext.getParameter("settleDate"));
		paymentInfo.put("traceNumber",
				requestContext.getParameter("traceNumber"));
		paymentInfo.put("traceTime", requestContext.getParameter("traceTime"));
		paymentInfo.put("transType", requestContext.getParameter("transType"));
		paymentInfo.put("version", requestContext.getParameter("version"));
		return paymentInfo;
	}

	/**
	 * Returns false if bill or payment is missing. Otherwise the result is only the signature
	 * check; respCode is not examined here.
	 */
	@Override
	public boolean responseResult(RequestContext requestContext, Bill bill,
			Payment payment, boolean isAutoReceive) throws IdMException,
			IOException {
		if (bill == null) {
			logger.error("input info bill is null ,while requestContext["
					+ requestContext + "].");
			return false;
		}
		if (payment == null) {
			logger.error("input payment bill is null ,while requestContext["
					+ requestContext + "].");
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("input info bill [" + bill + "],payment [" + payment
					+ "],while requestContext [" + requestContext + "].");
		}

		String orderNumber = requestContext.getParameter("orderNumber");
		String respCode = requestContext.getParameter("respCode");
		String respMsg = requestContext.getParameter("respMsg");

		// Holds exactly the reply fields except signature and signMethod, sorted so that
		// joinMapValue rebuilds the text the signature covers. A null parameter value is joined as
		// "key=".
		Map<String, String> paymentInfo = new TreeMap<String, String>();

		paymentInfo.put("charset", requestContext.getParameter("charset"));
		paymentInfo.put("cupReserved",
				requestContext.getParameter("cupReserved"));
		paymentInfo.put("exchangeDate",
				requestContext.getParameter("exchangeDate"));
		paymentInfo.put("exchangeRate",
				requestContext.getParameter("exchangeRate"));
		paymentInfo.put("merAbbr", requestContext.getParameter("merAbbr"));
		paymentInfo.put("merId", requestContext.getParameter("merId"));
		paymentInfo.put("orderAmount",
				requestContext.getParameter("orderAmount"));
		paymentInfo.put("orderCurrency",
				requestContext.getParameter("orderCurrency"));
		paymentInfo.put("orderNumber", orderNumber);
		paymentInfo.put("qid", requestContext.getParameter("qid"));
		paymentInfo.put("respCode", respCode);
		paymentInfo.put("respMsg", respMsg);
		paymentInfo.put("respTime", requestContext.getParameter("respTime"));
		paymentInfo.put("settleAmount",
				requestContext.getParameter("settleAmount"));
		paymentInfo.put("settleCurrency",
				requestContext.getParameter("settleCurrency"));
		paymentInfo.put("settleDate", requestContext.getParameter("settleDate"));
		paymentInfo.put("traceNumber",
				requestContext.getParameter("traceNumber"));
		paymentInfo.put("traceTime", requestContext.getParameter("traceTime"));
		paymentInfo.put("transType", requestContext.getParameter("transType"));
		paymentInfo.put("version", requestContext.getParameter("version"));

		// These two are read separately because they are not part of the signed text.
		String signature = requestContext.getParameter("signature");
		String signMethod = requestContext.getParameter("signMethod");

		boolean signatureCheck = checkSign(paymentInfo, signMethod, signature,
				payment.getSecretKey());

		return signatureCheck;
	}

	/**
	 * 认证签名
	 */
	private boolean checkSign(Map<String, String> map, String signType,
			String signature, String signKey) {
		if (logger.isDebugEnabled()) {
			logger.debug("signMethod:" + signType + ",signature:" + signature);
		}
		// A null or empty signature fails before any hashing.
		if (StringHelper.isEmpty(signature)) {
			return false;
		}
		if (signType_SHA1withRSA.equalsIgnoreCase(signType)) { // RSA验签
			return false;
		}
		if ("MD5".equalsIgnoreCase(signType)) {
			// only the joined parameters are logged, not the derived key
			String joinMapValue = joinMapValue(map, '&');
			// Rebuilt the same way as in signMap, so a reply is accepted only if it was signed
			// with the same key over the same fields.
			String expected = md5(joinMapValue(map, '&') + md5(signKey));
			// MessageDigest.isEqual compares the bytes in full instead of stopping at the first
			// difference. The match is case-sensitive, so an uppercase hex signature is rejected.
			boolean isCheckSign = expected != null
					&& MessageDigest.isEqual(
							signature.getBytes(Charset.forName("UTF-8")),
							expected.getBytes(Charset.forName("UTF-8")));
			if (logger.isDebugEnabled()) {
				logger.debug("signMethod[" + signType + "],joinMapValue["
						+ joinMapValue + "],isCheckSign[" + isCheckSign + "].");
			}
			return isCheckSign;
		}
		// Any sign method other than MD5, including a missing one, fails.
		return false;
	}

	/**
	 * Only logs at debug level; the handler has nothing to set up.
	 */
	@Override
	public void start(IDSContext idsCtx) {
		if (logger.isDebugEnabled()) {
			logger.debug("UpopPaymentHandler is started.");
		}
	}

	/**
	 * Only logs at debug level; there is nothing to release.
	 */
	@Override
	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("UpopPaymentHandler is stopped.");
		}
	}

	@Override
	public Map<String, String> buildRefundInfo(RequestContext requestContext,
			RefundOrder refundOrder, Payment payment, Bill bill)
			throws Exception {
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

	@Override
	public boolean depositBackResult(RequestContext requestContext,
			RefundOrder refundOrder, Bill bill, Payment payment)
			throws IdMException {
		return false;
	}

}
