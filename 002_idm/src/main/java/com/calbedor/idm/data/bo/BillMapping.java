/*
 * Holds one billing order as the billing system reports it: the order number, the application
 * name, the status the application server returned together with any failure reason, the payment
 * type and a retry count. Creation and update times are kept as millisecond longs and are also
 * offered as formatted text through the dev4 DateUtil.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.dev4.jdk16.utils.DateUtil;

public class BillMapping {
    /**
     *主键
     */
    private int id;
    /**
     * 计费系统生成的订单号
     */
    private String orderId;

    /**
     * 计费系统生成的应用程序的标识名称
     */
    private String coAppName;

    /**
     * Milliseconds, as passed to DateUtil.formatMillis by getCreatedTimeAsDate; updatedTime below
     * follows the same rule.
     */
    private long createdTime;

    private long updatedTime;
    
    /**
     * 应用服务器端的状态 接入系统推送状态（成功或失败），一般为成功，如果为失败则表示该计费订单取消。
     */
    private String appResponseStatus;
    
    /**
     * 失败原因 如appResponseStatus失败，则记录相应的失败原因。如：余额不足、充值失败等。
     */
    private String failReason;
    
    /**
     * 充值类型：充值中心：zcenter、企业支付及充白金会员：zpayment
     */
    private String payType;
    
    /**
     *第几次重试
     */
    private int retried;

    public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public String getAppResponseStatus() {
		return appResponseStatus;
	}

	public void setAppResponseStatus(String appResponseStatus) {
		this.appResponseStatus = appResponseStatus;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	/**
	 * Counts retries; nothing in this class increments it, so callers set the number themselves.
	 */
	public int getRetried() {
		return retried;
	}

	public void setRetried(int retried) {
		this.retried = retried;
	}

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

    /**
     * Formats the raw millisecond value, so an unset time of 0 is formatted as the epoch.
     */
    public String getCreatedTimeAsDate(){
    	return DateUtil.formatMillis(getCreatedTime());
    }
    
	public String getUpdatedTimeAsDate(){
		return DateUtil.formatMillis(getUpdatedTime());
	}
	
	
	/**
	 * Prints only id, createdTime, orderId and coAppName, with coAppName appearing twice; status,
	 * reason, pay type and retries are left out.
	 */
	@Override
	public String toString() {
		return new StringBuilder("BillMapping [id=").append(id)
				.append(",createdTime=").append(createdTime)
				.append(",orderId=").append(orderId)
				.append(",coAppName=").append(coAppName)
				.append(",coAppName=").append(coAppName)
				.append("]").toString();
	}
    
}
