/*
 * Builds signed parameter maps for Alipay payment and refund requests, and checks the
 * notifications Alipay sends back. buildPayBillInfo and buildRefundInfo both end in
 * buildRequestPara. That step drops empty values and the signature fields, joins the rest as
 * sorted key=value pairs with &, appends the payment's secret key, and stores the MD5 hex as sign.
 * responseResult checks an incoming notification with the same digest over the request parameters.
 * When a notify_id is present, it also needs a GET to the payment URL that answers true. prepare
 * copies notification fields under internal names that isSuccessPay reads, and the refund and
 * deposit-back handlers turn replies into true or false, setting a fail reason on failure.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.dev4.jdk16.utils.BigDecimalUtil;
import com.calbedor.dev4.jdk16.utils.DateUtil;
import com.calbedor.dev4.jdk16.utils.DigestUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.dev4.jdk16.utils.XmlReader;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.util.RequestContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AlipayPaymentHandler implements IPaymentHandler {
	private static final Logger logger = Logger.getLogger(AlipayPaymentHandler.class);

	@Override
	public Map<String, String> buildPayBillInfo(RequestContext requestContext, Bill bill, Payment payment) throws IdMException {
		// Returns null when bill or payment is null. Otherwise it fills a new map in which the
		// merchant id serves as both partner and seller_id.
		Map<String,String> payBillInfo = new HashMap<String,String>();
		if(bill == null){
			logger.error("input info bill is null,requestContext "+requestContext+",so return null.");
			return null;
		}
		if(payment == null){
			logger.error("input info payment is null,requestContext "+requestContext+",so return null.");
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("input info bill["+bill+"],payment["+payment+"],requestContext["+requestContext+"].");
		}
		
		//初始化基本参数
		payBillInfo.put("service", "create_direct_pay_by_user");
		payBillInfo.put("partner", payment.getMerId());
		payBillInfo.put("_input_charset", "utf-8");
		payBillInfo.put("payment_type", "1");
		payBillInfo.put("notify_url", payment.getNotifyUrl());
		payBillInfo.put("return_url", payment.getReceiveUrl());

		//商户订单信息
		payBillInfo.put("seller_id", payment.getMerId());
		payBillInfo.put("out_trade_no", bill.getOrderId());
		payBillInfo.put("subject", bill.getTradeName());
        // The amount is sent as the text that String.valueOf gives. That exact text is part of the
        // signed string, so changing its format changes the signature.
        payBillInfo.put("total_fee", String.valueOf(bill.getAmount()));
        // Signing must come after every field is put, because a field added later would be sent
        // without being covered by sign.
        buildRequestPara(payBillInfo,payment);
        
        if (logger.isDebugEnabled()) {
			logger.debug("get payBillInfo["+payBillInfo+"],while bill["+bill+"],payment["+payment+"].");
		}
        return payBillInfo;
	}
	

	@Override
	public Map<String, String> buildRefundInfo(RequestContext requestContext, RefundOrder refundOrder, Payment payment,Bill bill) throws Exception {
		// Returns null when refundOrder or payment is null. bill must be non-null, since its
		// payment order id is read below. The result is a no-password refund batch signed the same
		// way as a payment request.
		if(refundOrder == null){
			logger.error("input info bill is null,requestContext "+requestContext+",so return null.");
			return null;
		}
		if(payment == null){
			logger.error("input info payment is null,requestContext "+requestContext+",so return null.");
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("input info bill["+refundOrder+"],payment["+payment+"],requestContext["+requestContext+"].");
		}
		// The same notify URL from the payment is used for both notify_url and dback_notify_url.
		String notify_url = payment.getNotifyUrl();
		String dback_notify_url = payment.getNotifyUrl();
		String batch_no = String.valueOf(refundOrder.getBatchNo());
				
		//退款日期，24小时制
		String refund_date = DateUtil.formatMillis(refundOrder.getCreatedTime(), "yyyy-MM-dd HH:mm:ss");
		//必填，退款总笔数
		String batch_num = String.valueOf(1);
		//单笔数据集:原付款支付宝交易号^退款总金额^退款理由
		String detail_data = bill.getPaymentOrderId()+"^"+refundOrder.getAmount()+"^"+refundOrder.getReason();
		Map<String,String> refundInfo = new HashMap<String,String>();
		//初始化基本参数
		refundInfo.put("service", "refund_fastpay_by_platform_nopwd");
		refundInfo.put("partner", payment.getMerId());
		refundInfo.put("_input_charset", "utf-8");
		refundInfo.put("notify_url", notify_url);
		refundInfo.put("batch_no", batch_no);
		refundInfo.put("refund_date", refund_date);
		refundInfo.put("batch_num", batch_num);
		refundInfo.put("detail_data", detail_data);
		refundInfo.put("dback_notify_url", dback_notify_url);
		buildRequestPara(refundInfo,payment);
		if (logger.isDebugEnabled()) {
			logger.debug("get refundInfo["+refundInfo+"],while payment["+payment+"].");
		}
		return refundInfo;
	}
	
	 /**
     * 生成签名结果并加入要请求给支付宝的参数数组
     * 
     * @param payBillInfo
     *            请求前的参数数组
     * @param payment
     *            支付方式，提供签名密钥
     */
    private static void buildRequestPara(Map<String, String> payBillInfo,Payment payment) {
        // 生成签名结果
    	String mysign = buildRequestMysign(payBillInfo,payment);

        // 签名结果与签名方式加入请求提交参数组中
        payBillInfo.put("sign", mysign);
        // sign_type is added next to sign after the digest. paraFilter drops both keys, so signing
        // the same map again gives the same digest.
        payBillInfo.put("sign_type", "MD5");
    }
	
    /**
     * 生成签名结果
     * 
     * @param sPara
     *            要签名的数组
     * @return 签名结果字符串
     */
    public static String buildRequestMysign(Map<String, String> sPara ,Payment payment) {
    	//除去数组中的空值和签名参数
    	Map<String, String> sParaNew = paraFilter(sPara);
        //生成签名结果
    	String prestr = Map2String(sParaNew);
        String mysign = "";
        // The digest input is the sorted key=value string with the secret key appended with no
        // separator, as UTF-8. For example, a=1&b=2 with key K is hashed as a=1&b=2K.
        mysign = DigestUtil.md5Hex(prestr+payment.getSecretKey(), "utf-8");
    	return mysign;
    }
    
    /**
     * 除去数组中的空值和签名参数
     * @param sArray 签名参数组
     * @return 去掉空值与签名参数后的新签名参数组
     */
    public static Map<String, String> paraFilter(Map<String, String> sArray) {

        // Returns a new map, so the caller's map keeps its sign fields. Null or empty input gives
        // an empty map.
        Map<String, String> result = new HashMap<String, String>();

        if (sArray == null || sArray.size() <= 0) {
            return result;
        }

        for (String key : sArray.keySet()) {
            String value = sArray.get(key);
            // Null or empty values, and the keys sign and sign_type in any letter case, are left
            // out; {a=1, b=, sign=x} yields {a=1}.
            if (value == null || value.equals("") || key.equalsIgnoreCase("sign")
                    || key.equalsIgnoreCase("sign_type")) {
                continue;
            }
            result.put(key, value);
        }

        return result;
    }
    
	/**
	 * 把请求参数的Map转化成String
	 * @param params
	 * @return
	 */
	private static String Map2String(Map<String, String> params) {
		// Empty or null input is logged and yields an empty string.
		if(params == null || params.size() <= 0){
			logger.error("input params is null or params size less than zero,return empty.");
			return "";
		}
		List<String> keys = new ArrayList<String>(params.keySet());
		// Keys are sorted in natural String order, so the string does not depend on the HashMap's
		// iteration order.
		Collections.sort(keys);
		String prestr = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
		
			// The last pair gets no trailing &: {b=2, a=1} becomes a=1&b=2.
			if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
				prestr = prestr + key + "=" + value;
			} else {
				prestr = prestr + key + "=" + value + "&";
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get prestr["+prestr+"],keys["+keys+"],while params["+params+"].");
		}
		return prestr;
	}

	@Override
	public void start(IDSContext idsCtx){
		if (logger.isDebugEnabled()) {
			logger.debug("AlipayPaymentHandler is started.");
		}
	}

	@Override
	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlipayPaymentHandler is stopped.");
		}
	}

	@Override
	public boolean isFailedPay(RequestContext requestContext, Map<String, String> paymentInfo ,boolean isAutoReceive)throws IdMException,Exception
	{
		return true;
	}
	
	@Override
	public boolean isSuccessPay(RequestContext requestContext, Map<String, String> paymentInfo ,boolean isAutoReceive)throws IdMException,Exception{
		if(paymentInfo == null){
			return false;
		}
		// Reads the status that prepare stored under paymentSatus. Only TRADE_FINISHED and
		// TRADE_SUCCESS count as paid, and a missing status gives false.
		String paymentSatus = paymentInfo.get("paymentSatus");
		if ("TRADE_FINISHED".equals(paymentSatus) || "TRADE_SUCCESS".equals(paymentSatus)) {
			return true;
		}else{
			return false;
		}
	}


	@Override
	public boolean responseResult(RequestContext requestContext, Bill bill, Payment payment, boolean isAutoReceive) throws IdMException, IOException {
		if(bill == null){
			logger.error("input info bill is null ,while requestContext["+requestContext+"].");
			return false;
		}
		if(payment == null){
			logger.error("input payment bill is null ,while requestContext["+requestContext+"].");
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("input info bill ["+bill+"],payment ["+payment+"],while requestContext ["+requestContext+"].");
		}
		//获取支付宝POST过来反馈信息
		Map<String,String> params = new HashMap<String,String>();
		// Each parameter becomes one string, with multiple values joined by commas: a with values
		// x and y becomes a=x,y. The digest below is computed over these strings.
		Map requestParams = requestContext.getParameterMap();
		for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			String[] values = (String[]) requestParams.get(name);
			String valueStr = "";
			for (int i = 0; i < values.length; i++) {
				valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";
			}
			params.put(name, valueStr);
		}
		//有notify_id时向支付宝获取ATN结果，true是正确的订单信息，false 是无效的
		String responseTxt = "true";
		String notifyId = requestContext.getParameter("notify_id");
		if(StringHelper.isNotEmpty(notifyId)){
			// verifyResponse returns null on any error, and null then fails the "true" comparison
			// below.
			responseTxt = verifyResponse(notifyId,payment);
		}
		
		String sign = requestContext.getParameter("sign");
		//校验通知参数的签名
		boolean isSign = getSignVerify(params, sign,payment);
		if (logger.isDebugEnabled()) {
			logger.debug("get info notifyId["+notifyId+"],responseTxt["+responseTxt+","+"sign["+sign+",isSign["+isSign+"] from alipay,while bill ["+bill+"],payment ["+payment+"].");
		}
		// The plain-text answer success or fail is written, and the writer closed, only when
		// isAutoReceive is set; otherwise the response is left to the caller.
		PrintWriter out = requestContext.getRepsonseWriter();
		if(isSign && "true".equals(responseTxt)){//验证成功
			if(isAutoReceive){
				out.append("success");
				out.close();
			}
			return true;
		}else{//验证失败
			if(isAutoReceive){
				out.print("fail");
				out.close();
			}
			return false;
		}
	
	}
	
	/**
	 * 根据反馈回来的信息，生成签名结果并与通知中的签名比对
	 * @param params 通知返回来的参数数组
	 * @param sign 比对的签名结果
	 * @return 签名是否一致
	 */
	private static boolean getSignVerify(Map<String, String> params, String sign,Payment payment) {
		if (logger.isDebugEnabled()) {
			logger.debug("input info params["+params+",sign["+sign+"],payment["+payment+"].");
		}
		//除去数组中的空值和签名参数
		Map<String, String> sParaNew = paraFilter(params);
		//生成签名结果
		String preSignStr = createLinkString(sParaNew);
    	// params still holds sign and sign_type, but paraFilter removes them before the digest is
    	// recomputed over the sorted pairs plus the secret key.
    	String mysign = DigestUtil.md5Hex(preSignStr+payment.getSecretKey(), "utf-8");
    	if (logger.isDebugEnabled()) {
			logger.debug("get preSignStr["+preSignStr+"],mysign["+mysign+"],sParaNew["+sParaNew+"], while params["+params+",sign["+sign+"],payment["+payment+"].");
		}
		Charset utf8 = Charset.forName("UTF-8");
		// MessageDigest.isEqual compares the whole byte arrays. A null sign counts as a mismatch,
		// and the comparison is case-sensitive, so the hex case must equal what md5Hex produces.
		if(sign != null && MessageDigest.isEqual(mysign.getBytes(utf8), sign.getBytes(utf8))) {
			return true;
		}
    	else {
    		return false;
    	}
	}

	/**
	 * 把请求参数的Map转化成String
	 * @param params
	 * @return
	 */
    public static String createLinkString(Map<String, String> params) {
		// Joins pairs the same way as Map2String but has no empty check: an empty map gives an
		// empty string and a null map throws NullPointerException.
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		String prestr = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			
			if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
				prestr = prestr + key + "=" + value;
			} else {
				prestr = prestr + key + "=" + value + "&";
			}
		}
		return prestr;
	}
    
    /**
     * 以GET方式请求支付宝通知验证接口
     * @param notifyId
     * @param payment
     * @return 支付宝返回的第一行内容，出错时为null
     */
    private static String verifyResponse(String notifyId,Payment payment) {
		// Returns null for a null payment or an empty payment URL, before any request is made.
		if(payment == null){
			logger.error("input info payment is null, while notifyId is ["+notifyId+"].");
			return null;
		}
		if(StringHelper.isEmpty(payment.getPaymentUrl())){
			logger.error("get alipay payment url is empty from payment,while payment["+payment+"],notify_id["+notifyId+"].");
			return null;
		}
	    	//获取远程服务器ATN结果，验证是否是支付宝服务器发来的请求
	    String verifyUrl = payment.getPaymentUrl() + "?service=notify_verify" + "&partner=" + payment.getMerId() + "&notify_id=" + notifyId;     
	    String inputLine = "";
	    
	    try {
	        URL url = new URL(verifyUrl);  
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  
	        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        // Only the first line of the reply is read. If the reply has no line, readLine gives
	        // null, the call throws, and the catch turns that into a null result.
	        inputLine =  in.readLine().toString();
	        if (logger.isDebugEnabled()) {
	        	logger.debug("get info inputLine["+inputLine+"],paymemt["+payment+"],notifyId["+notifyId+"],verifyUrl["+verifyUrl+"].");
			}
	    } catch (Exception e) {
	        logger.error("error verify alipay atn result,while paymemt["+payment+"],notifyId["+notifyId+"],verifyUrl["+verifyUrl+"],",e);
	        inputLine = null;
	    }
        
	    return inputLine;
	}

	@Override
	public Map<String, String> prepare(RequestContext requestContext,
			boolean isAutoReceive) throws IdMException {
	 	Map<String, String> paymentInfo = new HashMap<String, String>();
	 	// Maps Alipay parameter names to internal ones, for example out_trade_no to orderId,
	 	// trade_status to paymentSatus and trade_no to paymentOrderId.
	 	paymentInfo.put("orderId", requestContext.getParameter("out_trade_no"));
		paymentInfo.put("tradeName", requestContext.getParameter("subject"));
		paymentInfo.put("realAmount", requestContext.getParameter("total_fee"));
		paymentInfo.put("paymentSatus", requestContext.getParameter("trade_status"));
		paymentInfo.put("paymentOrderId", requestContext.getParameter("trade_no"));
		paymentInfo.put("batchNo", requestContext.getParameter("batch_no"));

		paymentInfo.put("paymentRefundId", requestContext.getParameter("refund_id"));
		return paymentInfo;
	}


	@Override
	public boolean refundResponseResult(RequestContext requestContext,RefundOrder refundOrder, Bill bill, Payment payment,String responseInfo) throws IdMException {
		// Parses the synchronous refund reply XML. is_success of T or P counts as accepted; any
		// other value stores the error element as the fail reason.
		XmlReader xmlReader = new XmlReader(responseInfo);
		String isSuccess = xmlReader.getStringByXPath("/alipay/is_success");
		String error = xmlReader.getStringByXPath("/alipay/error");
		if (logger.isDebugEnabled()) {
			logger.debug("get refundOrder["+refundOrder+"],bill["+bill+"],payment["+payment+"],responseInfo["+responseInfo+"],isSuccess["+isSuccess+"].");
		}
		//T和P均视为退款请求已被受理
		if ("T".equals(isSuccess) || "P".equals(isSuccess)) {
			return true;
		}else{
			//不是退款请求的成功状态
			refundOrder.setFailReason(error);
			return false;
		}
	}

	/**
	 * 处理支付宝推送的退款结果
	 */
	@Override
	public boolean refundResult(RequestContext requestContext,	RefundOrder refundOrder, Bill bill,Payment payment) throws IdMException {
		
		requestContext.getParameter("success_num");
		String resultDetailsAsStr = requestContext.getParameter("result_details");
		
		// result_details is split on ^ and needs at least five fields. The first three are trade
		// number, refunded amount and status: T1^10.00^SUCCESS^x^y gives status SUCCESS.
		String[] resultDetails = StringHelper.split(resultDetailsAsStr,"^");
		if(StringHelper.isEmpty(resultDetailsAsStr) || resultDetails == null || resultDetails.length < 5){
			refundOrder.setFailReason("["+payment.getDisplayName()+"]推送的退款结果信息为空");
			return false;
		}
		String paymentOrderId = resultDetails[0];
		String realAmount = resultDetails[1];
		String refundStatus = resultDetails[2];
		//核对交易流水号，实付金额
		if(!bill.getPaymentOrderId().equals(paymentOrderId)){
			logger.error("get refund result paymentOrderId["+paymentOrderId+"] of alipay is not match paymentOrderId["+bill.getPaymentOrderId()+"]of bill,while alipay resultDetails["+resultDetails+"],bill["+bill+"],refundOrder["+refundOrder+"].");
			refundOrder.setFailReason("["+payment.getDisplayName()+"]支付平台交易号["+paymentOrderId+"]与订单["+bill.getPaymentOrderId()+"]不一致");
			return false;
		}
		if( !BigDecimalUtil.equals(refundOrder.getAmount(),BigDecimalUtil.parse(realAmount))){
			logger.error("get refund result realAmount["+realAmount+"] of alipay is not match amount["+refundOrder.getAmount()+"]of refundOrder,while alipay resultDetails["+resultDetails+"],bill["+bill+"],refundOrder["+refundOrder+"].");
			refundOrder.setFailReason("["+payment.getDisplayName()+"]退款金额["+realAmount+"]与退款申请金额["+refundOrder.getAmount()+"]不一致");
			return false;
		}
		// Only SUCCESS records the reported amount as the real amount. DUPLICATE_BATCH_NO and
		// TRADE_STATUS_ERROR get their own reasons, and any other code is quoted in a general one.
		if ("SUCCESS".equals(refundStatus)) {
			//退款成功
			refundOrder.setRealAmount(BigDecimalUtil.parse(realAmount));
			return true;
		}
		if ("DUPLICATE_BATCH_NO".equals(refundStatus)) {
			refundOrder.setFailReason("["+payment.getDisplayName()+"]退款失败,原因[重复的批次号]");
			return false;
		}
		if ("TRADE_STATUS_ERROR".equals(refundStatus)) {
			refundOrder.setFailReason("["+payment.getDisplayName()+"]退款失败,原因[交易状态不允许退款]");
			return false;
		}
		refundOrder.setFailReason("["+payment.getDisplayName()+"]退款失败,错误码["+refundStatus+"]");
		return false;
	}

	/**
	 * 处理支付宝充退结果
	 */
	@Override
	public boolean depositBackResult(RequestContext requestContext, RefundOrder refundOrder,
			Bill bill, Payment payment) throws IdMException {
		
		requestContext.getParameter("trade_no");
		String status = requestContext.getParameter("status");
		requestContext.getParameter("refund_batch_no");
		
		if("S".equals(status)){
			return true;
		}
		if("I".equals(status)){
			refundOrder.setFailReason("支付宝充退失败，等待转账");
		}
		if ("F".equals(status)) {
			refundOrder.setFailReason("支付宝充退失败，不允许转账");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get despositback result["+status+"],while refundOrder["+refundOrder+"],bill["+bill+"].");
		}
		return false;
	}
	
	

}
