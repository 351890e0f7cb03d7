/*
 * Serializable carrier for one OAuth exchange tied to a single sign-on session. It holds the
 * request token with its secret and verifier, the access token and secret, the provider's user id
 * and display name, three long timestamps, a client id, a return URL and a session type. Every
 * field is set and read through plain accessors with no validation. Identity is narrower than the
 * state: equals and hashCode look only at the server name and the SSO session id, so records that
 * differ in tokens still match in hashed collections.
 */
package com.calbedor.idm.data.bo;

import java.io.Serializable;

public class OAuthInfo implements Serializable
{
	/**
	 * Fixed stream id; changing it makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -6448886920452900145L;

	private String ssoSessionId;

	private String oauthServerName ;

	private String oauthToken;

	private String tokenSecret;

	private String tokenVerifier;

	private String accessToken;

	private String accessTokenSecret;

	private String oauthUserId;

	private String oauthDisplayName;

	private long tokenExpiryTime;

	private long tokenCreatedTime;

	private long tokenLastModifiedTime;
	
	//会话类型：登陆状态,匿名状态
	private String sessionType;
	
	/**
	 * Named values for sessionType, logged-in and anonymous; setSessionType itself accepts any
	 * string, including null.
	 */
	public static final String SESSION_TYPE_LOGINED = "logined";
	public static final String SESSION_TYPE_ANONYMOUS ="anonymous";

	public String getSsoSessionId()
	{
		return ssoSessionId;
	}

	public void setSsoSessionId(String ssoSessionId)
	{
		this.ssoSessionId = ssoSessionId;
	}

	public String getOauthServerName()
	{
		return oauthServerName;
	}

	public void setOauthServerName(String oauthServerName)
	{
		this.oauthServerName = oauthServerName;
	}

	public String getOauthToken()
	{
		return oauthToken;
	}

	public void setOauthToken(String oauthToken)
	{
		this.oauthToken = oauthToken;
	}

	public String getTokenSecret()
	{
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret)
	{
		this.tokenSecret = tokenSecret;
	}

	public String getTokenVerifier()
	{
		return tokenVerifier;
	}

	public void setTokenVerifier(String tokenVerifier)
	{
		this.tokenVerifier = tokenVerifier;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public String getOauthUserId()
	{
		return oauthUserId;
	}

	public void setOauthUserId(String oauthUserId)
	{
		this.oauthUserId = oauthUserId;
	}

	public String getOauthDisplayName()
	{
		return oauthDisplayName;
	}

	public void setOauthDisplayName(String oauthDisplayName)
	{
		this.oauthDisplayName = oauthDisplayName;
	}

	public long getTokenExpiryTime()
	{
		return tokenExpiryTime;
	}

	public void setTokenExpiryTime(long tokenExpiryTime)
	{
		this.tokenExpiryTime = tokenExpiryTime;
	}

	public long getTokenCreatedTime()
	{
		return tokenCreatedTime;
	}

	public void setTokenCreatedTime(long tokenCreatedTime)
	{
		this.tokenCreatedTime = tokenCreatedTime;
	}

	public String getAccessTokenSecret()
	{
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret)
	{
		this.accessTokenSecret = accessTokenSecret;
	}

	public long getTokenLastModifiedTime()
	{
		return tokenLastModifiedTime;
	}

	public void setTokenLastModifiedTime(long tokenLastModifiedTime)
	{
		this.tokenLastModifiedTime = tokenLastModifiedTime;
	}
	
	/**
	 * Declared late in the class but still part of the serialized state; neither clientId nor
	 * returnUrl takes part in equals, hashCode or toString.
	 */
	private String clientId;

	private String returnUrl;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getSessionType() {
		return sessionType;
	}
	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}
	
	/**
	 * Combines the two identity fields with the usual 31 multiplier, treating null as 0; with both
	 * null the result is 31 * (31 * 1 + 0) + 0 = 961. It must stay in step with equals.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result+ ((oauthServerName == null) ? 0 : oauthServerName.hashCode());
		result = prime * result	+ ((ssoSessionId == null) ? 0 : ssoSessionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so a subclass instance can equal an
		// OAuthInfo.
		if (!(obj instanceof OAuthInfo))
			return false;
		OAuthInfo other = (OAuthInfo) obj;
		// Two nulls count as equal; a null against a non-null value does not.
		if (oauthServerName == null)
		{
			if (other.oauthServerName != null)
				return false;
		} else if (!oauthServerName.equals(other.oauthServerName))
			return false;
		if (ssoSessionId == null)
		{
			if (other.ssoSessionId != null)
				return false;
		} else if (!ssoSessionId.equals(other.ssoSessionId))
			return false;
		return true;
	}

	/**
	 * Prints every field except clientId and returnUrl, secrets and verifier included, in a mixed
	 * name=value and name[value] layout.
	 */
	public String toString() 
	{
		return new StringBuilder("OAuthInfo [accessToken=").append(this.accessToken)
		.append(", oauthDisplayName=").append(this.oauthDisplayName)
		.append(", oauthServerName=").append(this.oauthServerName)
		.append(", oauthToken=").append(this.oauthToken)
		.append(", oauthUserId=").append(this.oauthUserId)
		.append(", ssoSessionId=").append(this.ssoSessionId)
		.append(", tokenSecret=").append(this.tokenSecret)
		.append(", tokenVerifier=").append(this.tokenVerifier)
		.append("], accessTokenSecret[").append(this.accessTokenSecret)
		.append("], tokenCreatedTime[").append(this.tokenCreatedTime)
		.append("], tokenLastModifiedTime[").append(this.tokenLastModifiedTime).append("]")
		.append(", tokenExpiryTime=").append(this.tokenExpiryTime)
		.append(", sessionType[").append(this.sessionType).append("]")
		.toString();
	}

}
