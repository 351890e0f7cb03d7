/*
 * Describes one payment gateway configuration for a co-app: its names, merchant data, the URLs
 * used for returns, notifications and refunds, and the class name of the handler that talks to the
 * gateway. getPaymentHandler turns handlerClass into an IPaymentHandler instance on first use and
 * caches it in paymentHandler, so later calls reuse the same object. The other members are plain
 * accessors, and toString prints a subset of the fields for logging.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class Payment {
	private static final Logger logger = Logger.getLogger(Payment.class);
	
	private int id;
	// payment 英文名称，作为ID使用
	private String paymentName;
	// 给最终用户看的中文名称
	private String displayName;
	private String paymentUrl;
	// payment 的logo图片
	private String logoUrl;
	// 在payment注册的商户ID
	private String merId;
	// 配置描述
	private String description;
	// 用户从payment返回coapp的返回地址
	private String coAppReturnUrl;
	// payment向coapp发异步成功通知的地址（receiveUrl）
	private String receiveUrl;
	// IdM向coapp发异步成功通知的地址（notifyUrl）
	private String coAppNotifyUrl;
	private String coAppName;
	private long createdTime;
	private long updatedTime;
	private String secretKey;
	// 退款结果异步通知的URL
	private String notifyUrl;
	private String handlerClass;
	//ChinaBank支付网关，商家简称（控制中国建设银行支付网关呈现的logo和商家名称等）
	private String merAbbr;
	
	/**
	 * Cached handler created lazily from handlerClass; it stays null until an instantiation
	 * succeeds.
	 */
	private IPaymentHandler paymentHandler;

	public String getCoAppRefundUrl() {
		return coAppRefundUrl;
	}

	public void setCoAppRefundUrl(String coAppRefundUrl) {
		this.coAppRefundUrl = coAppRefundUrl;
	}

	//payment 退款结果回传给coapp 的url
	private String coAppRefundUrl;
	
	public String getMerAbbr() {
		return merAbbr;
	}

	public void setMerAbbr(String merAbbr) {
		this.merAbbr = merAbbr;
	}
	
	/**
	 * Returns the cached handler if there is one; otherwise it instantiates handlerClass through
	 * ClassUtil and caches the result. With an empty handlerClass it returns null without trying.
	 * When instantiation throws IdMException, the error is logged and null is returned, so the
	 * next call tries again. Other exceptions, such as a ClassCastException when the class does
	 * not implement IPaymentHandler, propagate to the caller.
	 */
	public IPaymentHandler getPaymentHandler(){
		if(paymentHandler != null){
			return paymentHandler;
		}
		// The local variable shadows the field but reads it through the getter, so a subclass
		// override of getHandlerClass is honoured.
		String handlerClass = this.getHandlerClass();
		if(StringHelper.isEmpty(handlerClass)){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("get handlerClass is empty by paymentName [")
				.append(paymentName)
				.append("], can not get it's paymentHandler!")
				.toString());
			}
			return paymentHandler;
		}
		try{
			paymentHandler = (IPaymentHandler)ClassUtil.getInstanceByClassName(handlerClass);
		}
		catch(IdMException e){
			logger.error(new StringBuilder("run error while get PaymentHandler new instance by handlerClass[")
			.append(handlerClass)
			.append("], ")
			.toString(),e);
		}
		// This debug line also runs after a failed instantiation, in which case it logs the
		// handler as null.
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get paymentHandler[")
			.append(paymentHandler)
			.append("] by handlerClass[")
			.append(handlerClass)
			.append("],while payment[")
			.append(this)
			.append("].")
			.toString());
		}
		return paymentHandler;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getReceiveUrl() {
		return receiveUrl;
	}

	public void setReceiveUrl(String receiveUrl) {
		this.receiveUrl = receiveUrl;
	}

	public String getCoAppNotifyUrl() {
		return coAppNotifyUrl;
	}

	public void setCoAppNotifyUrl(String coAppNotifyUrl) {
		this.coAppNotifyUrl = coAppNotifyUrl;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getMerId() {
		return merId;
	}

	public void setMerId(String merId) {
		this.merId = merId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCoAppReturnUrl() {
		return coAppReturnUrl;
	}

	public void setCoAppReturnUrl(String coAppReturnUrl) {
		this.coAppReturnUrl = coAppReturnUrl;
	}

	/**
	 * Prints only the listed fields; id, displayName, secretKey, merAbbr, handlerClass and the
	 * receive, notify and refund URLs are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Payment [paymentName=").append(paymentName)
		.append(", merId=").append(merId)
		.append(", description=").append(description)
		.append(", coAppReturnUrl=").append(coAppReturnUrl)
		.append(", coAppName=").append(coAppName)
		.append(", paymentUrl=").append(paymentUrl)
		.append(", logoUrl=").append(logoUrl)
		.append(", logoUrl=").append(logoUrl)
		.append(", createdTime=").append(createdTime)
		.append(", updatedTime=").append(updatedTime)
		.append("]");
		return sb.toString();
	}
}
