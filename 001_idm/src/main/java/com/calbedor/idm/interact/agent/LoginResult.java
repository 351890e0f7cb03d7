package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

public class LoginResult {

	private boolean success;

	/**
	 * Stays 1000 until setFailCode is called; setFailInfo never changes it.
	 */
	private int failCode = 1000; // 老的错误码

	private String failInfo; // 老的错误描述串
	
	private String failInfoCode; // 新的错误码
	
	private String failInfoMessage; // 新的错误描述
	
	private SSOUser ssoUser;

	private String sdToken;

	/**
	 * @return the errorInfo
	 */
	public String getFailInfo() {
		return failInfo;
	}

	/**
	 * @param errorInfo
	 *            the errorInfo to set
	 */
	public void setFailInfo(String errorInfo) {
		this.failInfo = errorInfo;
		// The new code and message are only overwritten when errorInfo contains RESP_CODE + ":" or
		// RESP_MESSAGE + ":"; plain text leaves earlier values as they were. Pairs split on ";"
		// then ":", so "<RESP_CODE>:E1;<RESP_MESSAGE>:bad" gives code E1 and message bad; a key
		// absent from the map sets that field to null.
		if (hasCodeAndMessage(errorInfo)) { // 新的错误码及错误描述
			Map errorInfoMap = extractCodeAndeMessage(errorInfo);
			if (errorInfoMap != null) {
				this.failInfoCode = (String) errorInfoMap.get(ProtocolConst.RESP_CODE);
				this.failInfoMessage = (String) errorInfoMap.get(ProtocolConst.RESP_MESSAGE);
			}
		}
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the errorCode
	 */
	public int getFailCode() {
		return failCode;
	}

	/**
	 * @param errorCode
	 *            the errorCode to set
	 */
	public void setFailCode(int errorCode) {
		this.failCode = errorCode;
	}
	
	/**
	 * @return the failInfoCode
	 */
	public String getFailInfoCode() {
		return failInfoCode;
	}

	/**
	 * @param failInfoCode the failInfoCode to set
	 */
	public void setFailInfoCode(String failInfoCode) {
		this.failInfoCode = failInfoCode;
	}
	
	/**
	 * @return the failInfoMessage
	 */
	public String getFailInfoMessage() {
		return failInfoMessage;
	}

	/**
	 * @param failInfoMessage the failInfoMessage to set
	 */
	public void setFailInfoMessage(String failInfoMessage) {
		this.failInfoMessage = failInfoMessage;
	}

	/**
	 * Null or empty input is false; a match anywhere in the text counts, even inside the message.
	 */
	private boolean hasCodeAndMessage(String errorInfo) {
		boolean not = false;
		
		if(errorInfo == null || "".equals(errorInfo)){
			return not;
		}
		
		try{
			if((errorInfo.indexOf(ProtocolConst.RESP_CODE + ":") >= 0) || (errorInfo.indexOf(ProtocolConst.RESP_MESSAGE + ":") >= 0)){
				not = true;
			}
		}catch(Exception e){
			not = false;
		}
		return not;
	}

	/**
	 * Returns null for empty input, which setFailInfo skips.
	 */
	private Map extractCodeAndeMessage(String errorInfo) {
		if (StringHelper.isEmpty(errorInfo)) {
			return null;
		}

		Map resultMap = StringHelper.String2Map(errorInfo, ";", ":");

		return resultMap;
	}

	/**
	 * @return the ssoUser
	 */
	public SSOUser getSSOUser() {
		return ssoUser;
	}

	/**
	 * @param ssoUser
	 *            the ssoUser to set
	 */
	public void setSSOUser(SSOUser ssoUser) {
		this.ssoUser = ssoUser;
	}

	/**
	 * @return the sdToken
	 */
	public String getSdToken() {
		return sdToken;
	}

	/**
	 * @param sdToken
	 *            the sdToken to set
	 */
	public void setSdToken(String sdToken) {
		this.sdToken = sdToken;
	}

	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("success: ").append(this.success).append("; ");
		str.append("old failInfo: ").append(this.failInfo).append("; ");
		str.append("old failCode: ").append(this.failCode).append("; ");
		str.append("new failCode: ").append(this.failInfoCode).append("; ");
		str.append("new failInfo: ").append(this.failInfoMessage).append("; ");
		str.append("sdToken: ").append(this.sdToken).append("; ");
		str.append("ssoUser: ").append(this.ssoUser);
		return str.toString();
	}
}
