/*
 * Holds one refund request against an earlier payment order: the parties, the requested and
 * actually refunded amounts, status, reasons, the gateway-side refund id and timestamps. Apart
 * from plain accessors, setBatchNo fills in a generated batch number when given an empty one,
 * which is why Id should be set before calling it.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.dev4.jdk16.utils.DateUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class RefundOrder {
	public String getDepositBackStatus() {
		return depositBackStatus;
	}

	public void setDepositBackStatus(String depositBackStatus) {
		this.depositBackStatus = depositBackStatus;
	}

	private int Id;
	private String orderId; // 原支付日志的支付订单号
	private String batchNo;
	private String buyer; // 买方
	private String seller; // 卖方
	private BigDecimal amount; // 退款金额
	/**
	 * Starts at zero rather than null, unlike amount, so a fresh order reports nothing refunded
	 * yet.
	 */
	private BigDecimal realAmount = new BigDecimal(0); // 实际已经退款的金额
	private boolean returnedGoods; // 是否同时退货
	private String reason; // 退款原因
	private String moneytype; // 货币类型
	private long createdTime;
	private long succeedTime;
	private long updatedTime;
	//失败原因
	private String failReason;
	//退款状态
	private String depositBackStatus;
	//在Payment方用户返回的退款Id
	private String paymentRefundId;

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getBuyer() {
		return buyer;
	}

	public void setBuyer(String buyer) {
		this.buyer = buyer;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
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

	public boolean isReturnedGoods() {
		return returnedGoods;
	}

	public void setReturnedGoods(boolean returnedGoods) {
		this.returnedGoods = returnedGoods;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getMoneytype() {
		return moneytype;
	}

	public void setMoneytype(String moneytype) {
		this.moneytype = moneytype;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getSucceedTime() {
		return succeedTime;
	}

	public void setSucceedTime(long succeedTime) {
		this.succeedTime = succeedTime;
	}

	public String getBatchNo() {
		return batchNo;
	}

	/**
	 * An empty argument is replaced by the current date as yyyyMMdd followed by Id padded to
	 * twelve digits. With Id 42 that gives the date plus 000000000042, twenty characters in all;
	 * with Id still 0 the suffix is twelve zeros. A non-empty batchNo is stored unchanged.
	 */
	public void setBatchNo(String batchNo) {
		if (StringHelper.isEmpty(batchNo)) {
			// The twelve zeros in the pattern force zero padding; an int never has more than ten
			// digits, so the suffix stays twelve characters for non-negative ids.
			DecimalFormat df = new DecimalFormat("000000000000");
			batchNo = DateUtil.formatMillis(System.currentTimeMillis(),
				"yyyyMMdd") + df.format(this.Id);
		}
		this.batchNo = batchNo;
	}

	public void setPaymentRefundId(String paymentRefundId) {
		this.paymentRefundId = paymentRefundId;
	}

	public String getPaymentRefundId() {
		return paymentRefundId;
	}
}
