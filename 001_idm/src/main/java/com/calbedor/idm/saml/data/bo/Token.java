/*
 * Holds one SSO token: the session ids it links, a readable token string and its encoded form, and
 * validity times. The five-argument constructor derives all of these from the clock, a random flag
 * and the identity provider's token generator. The empty constructor and setters let the fields be
 * filled one by one. Only getNotOnOrAfter computes its value; the other getters return stored
 * fields.
 */
package com.calbedor.idm.saml.data.bo;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.saml.idp.core.IIdentityProvider;

import org.apache.log4j.Logger;

public class Token {
	private static final Logger LOG = Logger.getLogger(Token.class);
	/**
	 * Type codes kept in tokenType and written as the first part of the original string; the
	 * constructor always uses TYPE_SIMPLE.
	 */
	public static final String TYPE_SIMPLE = "100"; // simple
	public static final String TYPE_ONCE = "101"; // 一次性
	private String encryTokenString;// TGC TGT值（Base64后的）
	private String ssoSessionId;// 用户登录IDM后的session标识
	private String coAppName; // 协同客户相关
	private String coSessionId;// 协同客户相关sessionId
	private String originalTokenString;// TGC TGT值（Base64前的）
	private String tokenType; // token类型 100：simple;101: once
	private long startTime;// 有效期开始时间 为1970年的毫秒数
	private long endTime;// 有效期结束时间
	/**
	 * Hours of validity, fixed at 2 with no setter; written into the token string and used by
	 * getNotOnOrAfter.
	 */
	private int lastHour = 2;// 有效期持续的时间（小时）
	private long notBefore; // 有效期开始时间,NotBefore（当前时间）

	/**
	 * 构造token并生成tokenString
	 * 
	 * @param user
	 * @param coAppName
	 * @param coSessionId
	 * @param ssoSessionId
	 * @param idp
	 */
	public Token(User user, String coAppName, String coSessionId, String ssoSessionId, IIdentityProvider idp) {
		String randomFlag = idp.getTokenGenerator().generateRandomFlag(8);
		this.tokenType = Token.TYPE_SIMPLE;
		this.ssoSessionId = ssoSessionId;
		this.coAppName = coAppName;
		this.coSessionId = coSessionId;
		this.notBefore = System.currentTimeMillis();
		this.startTime = this.notBefore;
		// endTime is one minute after startTime and does not depend on lastHour.
		this.endTime = this.startTime + 60000L;
		// Parts joined by underscores in fixed order: type, user name, app name, co-session id,
		// hours, notBefore millis, random flag, e.g. 100_u1_appA_s9_2_1000_<flag>.
		this.originalTokenString = new StringBuffer(tokenType).append("_").append(user.getUserName()).append("_")
				.append(coAppName).append("_").append(coSessionId).append("_").append(new Integer(lastHour).toString())
				.append("_").append(new Long(this.notBefore).toString()).append("_").append(randomFlag).toString();
		if (LOG.isDebugEnabled())
			LOG.debug(new StringBuffer("originalTokenString:").append(this.originalTokenString).toString());
		// The encoded form is made from the finished original string; the setters can later
		// replace either string on its own.
		this.encryTokenString = idp.getTokenGenerator().generateEncryToken(originalTokenString);
	}

	public Token() {

	}

	public String getSsoSessionId() {
		return ssoSessionId;
	}

	public void setSsoSessionId(String ssoSessionId) {
		this.ssoSessionId = ssoSessionId;
	}

	public String getEncryTokenString() {
		return encryTokenString;
	}

	public void setEncryTokenString(String tokenString) {
		this.encryTokenString = tokenString;
	}

	public String getOriginalTokenString() {
		return originalTokenString;
	}

	public void setOriginalTokenString(String originalTokenString) {
		this.originalTokenString = originalTokenString;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getCoSessionId() {
		return coSessionId;
	}

	public void setCoSessionId(String coSessionId) {
		this.coSessionId = coSessionId;
	}

	@Override
	public String toString() {
		return new StringBuffer(super.toString()).append(";tokenStr=").append(this.encryTokenString)
				.append(";originalToken=").append(this.originalTokenString).append(";ssoSessionId=")
				.append(this.ssoSessionId).append(";coAppName=").append(this.coAppName).append(";coSessionId=")
				.append(this.coSessionId).toString();
	}

	public long getNotBefore() {
		return notBefore;
	}

	public long getNotOnOrAfter() {
		// The product is computed in int and then added to notBefore; with lastHour 2 it is
		// 7,200,000, so notBefore 1000 gives 7,201,000.
		return notBefore + lastHour * 60 * 60 * 1000;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
}
