/*
 * Builds the signed field set that sends a Bill to the Chinabank gateway and checks the gateway's
 * signed reply, using the merchant id, receive URL and secret key of a Payment. Outgoing and
 * incoming signatures are both an uppercased MD5 of fields joined without separators and ending
 * with the payment's secret key. prepare copies the reply parameters into a map that isSuccessPay
 * and isFailedPay read under the key paymentSatus, while responseResult checks the reply's
 * signature and, for an automatic notice, writes ok or error straight back. The class keeps no
 * state between calls.
 */
package com.calbedor.idm.model.payment.impl;

import org.apache.log4j.Logger;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.RequestContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ChinabankPaymentHandler implements IPaymentHandler{

	private static final Logger logger = Logger.getLogger(ChinabankPaymentHandler.class);
	
	public Map<String, String> buildPayBillInfo(RequestContext requestContext,Bill bill,Payment payment) throws IdMException{
		if(bill == null){
			logger.error(new StringBuilder("input info bill is null by ChinabankPaymentHandler,requestContext ").append(requestContext).append(",so return null directly.").toString());
			return null;
		}
		if(payment == null){
			logger.error(new StringBuilder("input info payment is null by ChinabankPaymentHandler,requestContext ").append(requestContext).append(",so return null directly.").toString());
			return null;
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("input info bill:").append(bill.toString())
								.append(",payment:").append(payment.toString()).toString());
		}
		// A bill without a money type falls back to the RMB label from PaymentConst, and the same
		// value goes into both the digest and v_moneytype so the two agree.
		String  v_moneytype = bill.getMoneyType();
		if(StringHelper.isEmpty(v_moneytype)){
			v_moneytype = PaymentConst.CurrencyType.RMB.getLabel();
		}
		// Digest input is amount, money type, order id, merchant id, receive URL and secret key in
		// that order with no separators; an amount printing as 100 with type T, order A1, merchant
		// M, URL U and key K signs "100TA1MUK". The key is signed but never put in the returned
		// map.
		String info = new StringBuilder().append(bill.getAmount()).append(v_moneytype).append(bill.getOrderId())
							.append(payment.getMerId()).append(payment.getReceiveUrl())
							.append(payment.getSecretKey()).toString();
		MD5Encryption md5 = new MD5Encryption();
		String v_md5info = md5.encrypt(info).toUpperCase();
		
		// Keys are the gateway's form field names; v_amount uses String.valueOf so it carries the
		// same text that was signed above.
		Map<String,String>  payBillInfo = new HashMap<String, String>();
		payBillInfo.put("v_md5info", v_md5info);
		payBillInfo.put("v_mid", payment.getMerId());
		payBillInfo.put("v_oid", bill.getOrderId());
		payBillInfo.put("v_amount", String.valueOf(bill.getAmount()));
		payBillInfo.put("v_moneytype", v_moneytype);
		payBillInfo.put("v_url", payment.getReceiveUrl());	
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("v_md5info:").append(v_md5info)
							.append(",while bill:").append(bill.toString())
							.append(",payment:").append(payment.toString()).toString());
		}
		return payBillInfo;
	}
	
	public void start(IDSContext idsCtx) {
		if(logger.isDebugEnabled()){
			logger.debug("ChinabankPaymentHandler is started.");	
		}
	}

	public void stop() {
		if(logger.isDebugEnabled()){
			logger.debug("ChinabankpaymentHandler is stopped.");	
		}
	}

	public boolean isFailedPay(RequestContext requestContext,Map<String, String> paymentInfo,boolean isAutoReceive)  throws IdMException,Exception{
		// A missing map counts as failed, while isSuccessPay counts it as not successful, so null
		// is never reported as a success.
		if(paymentInfo == null){
			return true;
		}
		// Reads the status that prepare stored under paymentSatus; any value other than "30",
		// including null, is not a failure.
		return "30".equals(paymentInfo.get("paymentSatus"));
	}

	public boolean isSuccessPay(RequestContext requestContext,Map<String, String> paymentInfo,boolean isAutoReceive)  throws IdMException,Exception{
		if(paymentInfo == null){
			return false;
		}
		// Only an exact "20" counts as success, so a code such as "01" is neither success nor
		// failure.
		return "20".equals(paymentInfo.get("paymentSatus"));
	}

	/**
	 * 将返回信息输出到页面上，呈现给用户，或者直接返回给银行，用来告知处理结果
	 */
	public boolean responseResult(RequestContext requestContext, Bill bill,Payment payment,boolean isAutoReceive) throws IdMException,IOException {
		if(bill == null){
			logger.error(new StringBuilder("input info bill is null ,while requestContext[").append(requestContext).append("].").toString());
			return false;
		}
		if(payment == null){
			logger.error(new StringBuilder("input payment bill is null ,while requestContext[").append(requestContext).append("].").toString());
			return false;
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("input info bill [").append(bill).append("],payment [").append(payment).append("],while requestContext [").append(requestContext).append("].").toString());
		}
		// These reply parameters are read from the request itself, not from the map built by
		// prepare.
		String orderId = requestContext.getParameter("v_oid");
		String payStatus = requestContext.getParameter("v_pstatus");
		String realAmount = requestContext.getParameter("v_amount");
		String moneyType = requestContext.getParameter("v_moneytype");
		String md5Str = requestContext.getParameter("v_md5str");
		
		String key = payment.getSecretKey();
		//chinabank 将md5串由订单号，支付状态，实际支付金额（消费面额）,币种代码，商家密钥组成，然后MD5加密。
		String text =  new StringBuilder(String.valueOf(orderId)).append(payStatus).append(realAmount).append(moneyType).append(key).toString();
		MD5Encryption md5 = new MD5Encryption();
		String v_md5 = md5.encrypt(text).toUpperCase();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("input info orderId[").append(orderId)
							.append("],payStatus[").append(payStatus)
							.append(",realAmount[").append(realAmount)
							.append(",md5Str[").append(md5Str)
							.append("] from chinaBank,while bill [").append(bill).append("],payment [").append(payment).append("]").toString());
		}
		// The writer is fetched on every call but is only written and closed when isAutoReceive is
		// true; otherwise the caller decides what the user sees.
		PrintWriter out = requestContext.getRepsonseWriter();
		// Case-sensitive match against the uppercased digest; a missing v_md5str never matches and
		// gives false.
		if(v_md5.equals(md5Str)){
			if(isAutoReceive){
				out.append("ok");
				out.close();
			}
			return true;
		}else{
			if(isAutoReceive){
				out.print("error");
				out.close();
			}
			return false;
		}
	}


	public Map<String, String> prepare(RequestContext requestContext,boolean isAutoReceive) throws IdMException {
		//解析v_oid、v_pstatus、v_amount、v_moneytype四个重要参数。
		//v_oid：该参数为商家订单号。这里是指该网店所有的订单号。
		Map<String, String> paymentInfo = new HashMap<String, String>();
		// Reply fields are stored under the renamed keys orderId, moneyType, realAmount and
		// paymentSatus, which isSuccessPay and isFailedPay expect.
		paymentInfo.put("orderId",requestContext.getParameter("v_oid"));
		//v_moneytype：该参数向商家返回币种代码。
		paymentInfo.put("moneyType",  requestContext.getParameter("v_moneytype"));
		//v_amount：该参数向商家返回实际支付金额，即消费者在中国银行支付账户中的实际消费金额，与v_amount不一定相等。
		paymentInfo.put("realAmount",  requestContext.getParameter("v_amount"));
		//v_pstatus：
		//01-未选择支付方式或者支付网关，支付状态未发生改变；
		//20-支付成功；
		//30-支付失败；
		//把以上各种状态谢谢你都放在v_pstatus这个参数中；
		paymentInfo.put("paymentSatus",  requestContext.getParameter("v_pstatus"));
	    return paymentInfo;
	}

	public Map<String, String> buildRefundInfo(RequestContext requestContext,RefundOrder refundOrder, Payment payment,Bill bill)throws Exception {
		return null;
	}

	public boolean refundResponseResult(RequestContext requestContext,RefundOrder refundOrder, Bill bill, Payment payment, String responseInfo)throws IdMException {
		return false;
	}

	public boolean refundResult(RequestContext requestContext,RefundOrder refundOrder, Bill bill, Payment payment)throws IdMException {
		return false;
	}

	public boolean depositBackResult(RequestContext requestContext,RefundOrder refundOrder, Bill bill, Payment payment)throws IdMException {
		return false;
	}

}
