/*
 * Carries the result of an OAuth token exchange: the token and its secret, the app key and secret,
 * and identity fields for the provider's user.
 */
package com.calbedor.idm.data.bo;

import java.util.Map;

/**
 * 从OAuth服务器取得的访问令牌及其所属用户.
 */
public class OAuthAccessToken {
	private String accessToken;
	private String accessTokenSecret;
	private String appKey;
	private String appSecret;
	/**
	 * expiryTime, tokenVerifier and userProps have setters but no getters, so from outside this
	 * class they can be written but not read back.
	 */
	private String expiryTime;
	private String nickName;
	private String tokenVerifier;
	private String userId;
	/**
	 * setUserProps stores the reference it receives without copying the map, so later changes the
	 * caller makes to that map are visible here.
	 */
	private Map<String, String> userProps;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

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

	public void setExpiryTime(String expiryTime) {
		this.expiryTime = expiryTime;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setTokenVerifier(String tokenVerifier) {
		this.tokenVerifier = tokenVerifier;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserProps(Map<String, String> userProps) {
		this.userProps = userProps;
	}
}
