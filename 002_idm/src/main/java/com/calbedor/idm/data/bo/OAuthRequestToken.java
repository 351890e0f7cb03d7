/*
 * Mutable parameter bag for an OAuth request: the app credentials, callback URL, authorization
 * code and grant type, read and written through plain accessors with no checks.
 */
package com.calbedor.idm.data.bo;

/**
 * OAuth授权请求或令牌请求的参数.
 */
public class OAuthRequestToken {
	private String appKey;
	private String appSecret;
	/**
	 * Stored as an unvalidated string, and every field starts as null.
	 */
	private String callBackUrl;
	private String code;
	private String grantType;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}
}
