/*
 * Mutable audit entry for one user action. It records who acted, in which co-application and which
 * operation, along with request details (URI, IP, referrer, user agent and SSO session id), a
 * GUID, tags, a title, a key and two timestamps.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户在IDS或协作应用上的一次操作记录.
 */
public class UserOperationRecord {
	private int id;
	/**
	 * The field name is capitalised, and its accessors are getUUID and setUUID. Because the first
	 * two letters are upper case, JavaBeans introspection keeps the property name as "UUID", so
	 * bean-property lookups must use that exact spelling.
	 */
	private String UUID;
	private int userId;
	private String userName;
	private int coAppId;
	private String coAppName;
	/**
	 * operationCode and operationName are copied strings, not a reference to a UserOperation, so
	 * renaming an operation does not change records that were already built.
	 */
	private String operationCode;
	private String operationName;
	private String operateURI;
	private String operateIP;
	/**
	 * operateTime and createdTime are separate longs that both default to 0, and neither is filled
	 * from the clock here.
	 */
	private long operateTime;
	private String referURL;
	private String objectGUID;
	private String secretKey;
	/**
	 * Stored as text only; nothing in this class links it to a live session.
	 */
	private String ssoSessionId;
	private String tags;
	private String title;
	private String userAgent;
	private long createdTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(String operationCode) {
		this.operationCode = operationCode;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperateURI() {
		return operateURI;
	}

	public void setOperateURI(String operateURI) {
		this.operateURI = operateURI;
	}

	public String getOperateIP() {
		return operateIP;
	}

	public void setOperateIP(String operateIP) {
		this.operateIP = operateIP;
	}

	public long getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(long operateTime) {
		this.operateTime = operateTime;
	}

	public String getReferURL() {
		return referURL;
	}

	public void setReferURL(String referURL) {
		this.referURL = referURL;
	}

	public String getObjectGUID() {
		return objectGUID;
	}

	public void setObjectGUID(String objectGUID) {
		this.objectGUID = objectGUID;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getSsoSessionId() {
		return ssoSessionId;
	}

	public void setSsoSessionId(String ssoSessionId) {
		this.ssoSessionId = ssoSessionId;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
