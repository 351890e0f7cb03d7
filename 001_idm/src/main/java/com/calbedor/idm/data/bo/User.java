/*
 * Plain data object for one user account: identity, profile text, password material, login and
 * lockout counters, timestamps, and nine per-operation attribute maps. Apart from a few helpers it
 * is getters and setters over private fields; isNew, isBuildAdmin and getIdOrDN derive answers
 * from userId, userName, sourceName and dn. Some string getters pass the field through
 * StringHelper.avoidNull while others return it raw, so callers must know which kind they use. The
 * plain password sits only in passwd, and this class never derives encryptPasswd or
 * reversiblePasswd from it.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.data.bo.common.CustomizableEntity;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.bo.IUser;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户. passwd 是明文密码, 只在内存中; 保存的是 encryptPasswd(不可逆)和 reversiblePasswd(可逆).
 * LDAP用户源的用户以DN标识. 各个 *Map 是按操作类型(CustomFieldOperationType)缓存的可操作属性.
 */
public class User extends CustomizableEntity implements IUser, Cloneable {
	/**
	 * Zero or negative marks a user that has no stored id yet; isNew relies on this.
	 */
	private int userId;
	private String userName;
	private String nickName;
	private String trueName;
	private String firstName;
	private String lastName;
	private String encryptPasswd;
	private String reversiblePasswd;
	/**
	 * Set either alone or together with passwd through the two-argument setPasswd.
	 */
	private String salt;
	private String email;
	private String mobile;
	private String tel;
	private String fax;
	private String corpName;
	private String position;
	private String desc;
	private String userSSN;
	private String creditID;
	private String caStr;
	private String language;
	private String signature;
	private String groupName;
	private String sourceName;
	private String regFrom;
	private String regFromUrl;
	private String regIP;
	private String regCoApp;
	private String relPerson;
	private String relationship;
	private String realNameStatus;
	private String status;
	private String uuid;
	private String labels;
	private String confirmedAttrs;
	/**
	 * actived and activateStatus are two independent flags; no method here keeps them in step.
	 */
	private boolean actived;
	private boolean activateStatus;
	private boolean uniqueLogin;
	private boolean canApplyCoApp;
	private int userRole;
	private int maxLoginSessionNum;
	private int errorPasswordCounter;
	/**
	 * Held as a String, unlike the other timestamps below, which are longs.
	 */
	private String lastErrorPasswordDate;
	private long lockUntilThisTime;
	private long lastLoginDate;
	private long lastLogoutDate;
	private long lastActivedTime;
	private long createdDateAsLong;
	private long lastUpdatedTime;
	private int dayLoginTimes;
	private int passwordResetTimes;
	private int displayOrder;
	private int integrity;

	/**
	 * Plain password; getPasswd and getOriginPwd both return this same field.
	 */
	private String passwd;

	/**
	 * Non-empty only for users identified by a DN; getIdOrDN picks the DN over userId whenever it
	 * is set.
	 */
	private String dn;

	/**
	 * Raw list that stays null until setCanAccessApps is called.
	 */
	private List canAccessApps;

	/**
	 * Each map is created here, so its getter never returns null; the getters hand out these same
	 * instances, so callers fill or clear them in place.
	 */
	private Map ownerReadMap = new HashMap();
	private Map ownerWriteMap = new HashMap();
	private Map adminReadMap = new HashMap();
	private Map adminSearchMap = new HashMap();
	private Map adminWriteMap = new HashMap();
	private Map adminImportMap = new HashMap();
	private Map adminExportMap = new HashMap();
	private Map apiReadMap = new HashMap();
	private Map apiWriteMap = new HashMap();

	/**
	 * Leaves userId at 0, so a user built this way reports isNew() as true until setUserId is
	 * called.
	 */
	public User() {
	}

	/**
	 * Sets only the name and plain password; userId stays 0, so isNew() is true.
	 */
	public User(String userName, String passwd) {
		this.userName = userName;
		this.passwd = passwd;
	}

	public boolean isNew() {
		// Example: userId 0 or -1 gives true, userId 15 gives false.
		return userId <= 0;
	}

	/**
	 * 内置管理员: 内部用户源的 admin
	 */
	public boolean isBuildAdmin() {
		// Needs both conditions: the exact, case-sensitive name "admin" and a source that
		// UserCreator treats as internal; calling equals on the literal keeps a null userName from
		// throwing.
		return "admin".equals(userName) && UserCreator.isInternalSource(sourceName);
	}

	/**
	 * LDAP用户为DN, 其它为userId
	 */
	public Object getIdOrDN() {
		// Returns a String or an Integer, so callers must check the runtime type. Example: dn
		// "cn=admin" returns that string; dn null or empty with userId 42 returns Integer 42.
		return StringHelper.isEmpty(dn) ? (Object) Integer.valueOf(userId) : dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Replaces the plain password and salt together but leaves encryptPasswd and reversiblePasswd
	 * as they were; those must be set separately to match.
	 */
	public void setPasswd(String passwd, String salt) {
		this.passwd = passwd;
		this.salt = salt;
	}

	/**
	 * Same value as getPasswd.
	 */
	public String getOriginPwd() {
		return passwd;
	}

	public void setCanAccessApps(List canAccessApps) {
		this.canAccessApps = canAccessApps;
	}

	public List getCanAccessApps() {
		return canAccessApps;
	}

	/**
	 * Makes clone public and delegates to super.clone(); if that ends in Object.clone, the copy
	 * shares the attribute maps and the app list with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		// Leaves every password and salt field out of the text.
		return "User[userId=" + userId + ", userName=" + userName + ", sourceName=" + sourceName + "]";
	}

	public Map getOwnerReadMap() {
		return ownerReadMap;
	}

	public Map getOwnerWriteMap() {
		return ownerWriteMap;
	}

	public Map getAdminReadMap() {
		return adminReadMap;
	}

	public Map getAdminSearchMap() {
		return adminSearchMap;
	}

	public Map getAdminWriteMap() {
		return adminWriteMap;
	}

	public Map getAdminImportMap() {
		return adminImportMap;
	}

	public Map getAdminExportMap() {
		return adminExportMap;
	}

	public Map getApiReadMap() {
		return apiReadMap;
	}

	public Map getApiWriteMap() {
		return apiWriteMap;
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

	/**
	 * Like getTrueName, first and last name, reversiblePasswd, email, mobile, tel, desc, signature
	 * and regFrom, this getter passes its field through StringHelper.avoidNull; the other String
	 * getters, such as getFax and getCorpName, return the raw field, null included.
	 */
	public String getNickName() {
		return StringHelper.avoidNull(nickName);
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTrueName() {
		return StringHelper.avoidNull(trueName);
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public String getFirstName() {
		return StringHelper.avoidNull(firstName);
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return StringHelper.avoidNull(lastName);
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEncryptPasswd() {
		return encryptPasswd;
	}

	public void setEncryptPasswd(String encryptPasswd) {
		this.encryptPasswd = encryptPasswd;
	}

	/**
	 * Passed through avoidNull, unlike getEncryptPasswd just above, which can return null.
	 */
	public String getReversiblePasswd() {
		return StringHelper.avoidNull(reversiblePasswd);
	}

	public void setReversiblePasswd(String reversiblePasswd) {
		this.reversiblePasswd = reversiblePasswd;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getEmail() {
		return StringHelper.avoidNull(email);
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return StringHelper.avoidNull(mobile);
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTel() {
		return StringHelper.avoidNull(tel);
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getCorpName() {
		return corpName;
	}

	public void setCorpName(String corpName) {
		this.corpName = corpName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getDesc() {
		return StringHelper.avoidNull(desc);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUserSSN() {
		return userSSN;
	}

	public void setUserSSN(String userSSN) {
		this.userSSN = userSSN;
	}

	public String getCreditID() {
		return creditID;
	}

	public void setCreditID(String creditID) {
		this.creditID = creditID;
	}

	public String getCaStr() {
		return caStr;
	}

	public void setCaStr(String caStr) {
		this.caStr = caStr;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSignature() {
		return StringHelper.avoidNull(signature);
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getRegFrom() {
		return StringHelper.avoidNull(regFrom);
	}

	public void setRegFrom(String regFrom) {
		this.regFrom = regFrom;
	}

	public String getRegFromUrl() {
		return regFromUrl;
	}

	public void setRegFromUrl(String regFromUrl) {
		this.regFromUrl = regFromUrl;
	}

	public String getRegIP() {
		return regIP;
	}

	public void setRegIP(String regIP) {
		this.regIP = regIP;
	}

	public String getRegCoApp() {
		return regCoApp;
	}

	public void setRegCoApp(String regCoApp) {
		this.regCoApp = regCoApp;
	}

	public String getRelPerson() {
		return relPerson;
	}

	public void setRelPerson(String relPerson) {
		this.relPerson = relPerson;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getRealNameStatus() {
		return realNameStatus;
	}

	public void setRealNameStatus(String realNameStatus) {
		this.realNameStatus = realNameStatus;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getLabels() {
		return labels;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	public String getConfirmedAttrs() {
		return confirmedAttrs;
	}

	public void setConfirmedAttrs(String confirmedAttrs) {
		this.confirmedAttrs = confirmedAttrs;
	}

	public boolean isActived() {
		return actived;
	}

	public void setActived(boolean actived) {
		this.actived = actived;
	}

	public boolean isActivateStatus() {
		return activateStatus;
	}

	public void setActivateStatus(boolean activateStatus) {
		this.activateStatus = activateStatus;
	}

	public boolean isUniqueLogin() {
		return uniqueLogin;
	}

	public void setUniqueLogin(boolean uniqueLogin) {
		this.uniqueLogin = uniqueLogin;
	}

	public boolean isCanApplyCoApp() {
		return canApplyCoApp;
	}

	public void setCanApplyCoApp(boolean canApplyCoApp) {
		this.canApplyCoApp = canApplyCoApp;
	}

	public int getUserRole() {
		return userRole;
	}

	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}

	public int getMaxLoginSessionNum() {
		return maxLoginSessionNum;
	}

	public void setMaxLoginSessionNum(int maxLoginSessionNum) {
		this.maxLoginSessionNum = maxLoginSessionNum;
	}

	public int getErrorPasswordCounter() {
		return errorPasswordCounter;
	}

	public void setErrorPasswordCounter(int errorPasswordCounter) {
		this.errorPasswordCounter = errorPasswordCounter;
	}

	public String getLastErrorPasswordDate() {
		return lastErrorPasswordDate;
	}

	public void setLastErrorPasswordDate(String lastErrorPasswordDate) {
		this.lastErrorPasswordDate = lastErrorPasswordDate;
	}

	/**
	 * Only stored here; this class does not compare it with the current time.
	 */
	public long getLockUntilThisTime() {
		return lockUntilThisTime;
	}

	public void setLockUntilThisTime(long lockUntilThisTime) {
		this.lockUntilThisTime = lockUntilThisTime;
	}

	public long getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(long lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public long getLastLogoutDate() {
		return lastLogoutDate;
	}

	public void setLastLogoutDate(long lastLogoutDate) {
		this.lastLogoutDate = lastLogoutDate;
	}

	public long getLastActivedTime() {
		return lastActivedTime;
	}

	public void setLastActivedTime(long lastActivedTime) {
		this.lastActivedTime = lastActivedTime;
	}

	public long getCreatedDateAsLong() {
		return createdDateAsLong;
	}

	public void setCreatedDateAsLong(long createdDateAsLong) {
		this.createdDateAsLong = createdDateAsLong;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public int getDayLoginTimes() {
		return dayLoginTimes;
	}

	public void setDayLoginTimes(int dayLoginTimes) {
		this.dayLoginTimes = dayLoginTimes;
	}

	public int getPasswordResetTimes() {
		return passwordResetTimes;
	}

	public void setPasswordResetTimes(int passwordResetTimes) {
		this.passwordResetTimes = passwordResetTimes;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getIntegrity() {
		return integrity;
	}

	public void setIntegrity(int integrity) {
		this.integrity = integrity;
	}
}
