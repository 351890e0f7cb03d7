package com.calbedor.idm.model.coapp.impl;

/**
 * 保存协同应用通知信息
 */
public class CoAppNotifyInfo {

	private String notifyCoSessionId;
	private String notifyUrl;
	
	/**
	 * Both values are kept exactly as passed. Null is accepted for either one, and toString then
	 * prints "null" in its place.
	 */
	public CoAppNotifyInfo(String notifyCoSessionId, String notifyUrl) {
		this.notifyCoSessionId = notifyCoSessionId;
		this.notifyUrl = notifyUrl;
	}

	/**
	 * @return the notifyCoSessionId
	 */
	public String getNotifyCoSessionId() {
		return notifyCoSessionId;
	}

	/**
	 * @param notifyCoSessionId the notifyCoSessionId to set
	 */
	public void setNotifyCoSessionId(String notifyCoSessionId) {
		this.notifyCoSessionId = notifyCoSessionId;
	}

	/**
	 * @return the notifyUrl
	 */
	public String getNotifyUrl() {
		return notifyUrl;
	}

	/**
	 * @param notifyUrl the notifyUrl to set
	 */
	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	@Override
	public String toString() {
		return "CoAppNotifyInfo [notifyCoSessionId=" + notifyCoSessionId
				+ ", notifyUrl=" + notifyUrl + "]";
	}
	
	
}
