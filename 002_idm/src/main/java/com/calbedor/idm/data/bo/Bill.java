/*
 * Holds one order placed by a co-operating application, with amounts, payment channel data and
 * status as plain properties. Every field has a plain getter and setter with no checks or derived
 * values, so the class imposes no rules of its own. Any agreement between status, responseStatus
 * and haveDeal is up to whoever sets them. Money uses BigDecimal, so amounts keep their exact
 * decimal scale; the three timestamps are long values.
 */
package com.calbedor.idm.data.bo;

import java.math.BigDecimal;

/**
 * 协作应用的订单, 通过支付平台或用户账户支付.
 */
public class Bill {
	private int id;
	private String orderId;
	private String coAppName;
	private String coAppOrderId;
	/**
	 * BigDecimal keeps decimal amounts exact, e.g. 0.10 plus 0.20 stays exactly 0.30; the field is
	 * null until setAmount is called.
	 */
	private BigDecimal amount;
	/**
	 * Kept separately from amount, so the two may differ; nothing here compares or links them.
	 */
	private BigDecimal realAmount;
	private String moneyType;
	private String payType;
	private String payer;
	private String paymentId;
	private String paymentOrderId;
	private String responseStatus;
	private String status;
	private String summary;
	private String tradeName;
	/**
	 * The three time fields are primitive longs that default to 0 until set; no clock is read in
	 * this class.
	 */
	private long createdTime;
	private long updatedTime;
	private long payTime;
	/**
	 * Primitive boolean, so a new Bill starts with false.
	 */
	private boolean haveDeal;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getCoAppOrderId() {
		return coAppOrderId;
	}

	public void setCoAppOrderId(String coAppOrderId) {
		this.coAppOrderId = coAppOrderId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getRealAmount() {
		return realAmount;
	}

	public void setRealAmount(BigDecimal realAmount) {
		this.realAmount = realAmount;
	}

	public String getMoneyType() {
		return moneyType;
	}

	public void setMoneyType(String moneyType) {
		this.moneyType = moneyType;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayer() {
		return payer;
	}

	public void setPayer(String payer) {
		this.payer = payer;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentOrderId() {
		return paymentOrderId;
	}

	public void setPaymentOrderId(String paymentOrderId) {
		this.paymentOrderId = paymentOrderId;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTradeName() {
		return tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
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

	public long getPayTime() {
		return payTime;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public boolean isHaveDeal() {
		return haveDeal;
	}

	public void setHaveDeal(boolean haveDeal) {
		this.haveDeal = haveDeal;
	}
}
