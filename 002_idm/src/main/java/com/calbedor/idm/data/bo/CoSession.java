/*
 * Holds one application session: the application name, its session id, user names, login time,
 * timeout flag, cookie name and a linked SSOSessionId. The pair of application name and session id
 * identifies a record, forming the primary key and the basis of equals and hashCode.
 * setCoSessionId rejects any id that StringValidator.basicValidate refuses.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.StringValidator;

import java.io.Serializable;

public class CoSession implements IObject,Serializable{
	private static final long serialVersionUID = 3142228464943766345L;
	
	String coAppName;
	String coSessionId;
	String coUserName;
	String loginUserName;
	boolean timeoutFlag;
	long loginTime;
	String sessCookieName;
	String SSOSessionId;
	
	/**
	 * 主键由输入字段决定
	 */
	public Object getPrimaryKey() {
		// String.valueOf and append turn a null name or id into the text "null"; app "mail" with
		// id "ab" gives "mailab".
		return new StringBuilder(String.valueOf(coAppName)).append(coSessionId).toString();
	}

	public boolean passValidate() throws IdMException {
		return true;
	}
	
	/**
	 * Throws RuntimeException and leaves coSessionId unchanged when validation fails, so a refused
	 * id is never stored.
	 */
	public void setCoSessionId(String sessionId) {
		if(!StringValidator.basicValidate(sessionId))
			throw new RuntimeException("id小于零!");
		coSessionId = sessionId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public String getCoSessionId() {
		return coSessionId;
	}

	public boolean isTimeoutFlag() {
		return timeoutFlag;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public String getSessCookieName() {
		return sessCookieName;
	}

	public String getCoUserName() {
		return coUserName;
	}

	public void setCoUserName(String coUserName) {
		this.coUserName = coUserName;
	}
	
	/**
	 * @return Returns the sessionId.
	 */
	public String getSSOSessionId() {
		return SSOSessionId;
	}

	/**
	 * @param sessionId The sessionId to set.
	 */
	public void setSSOSessionId(String sessionId) {
		this.SSOSessionId = sessionId;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	/**
	 * Hashes coSessionId and coAppName, with a null counting as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((coSessionId == null) ? 0 : coSessionId.hashCode());
		result = prime * result + ((coAppName == null) ? 0 : coAppName.hashCode());
		return result;
	}

	/**
	 * coSessionId and coAppName must be set on this object; null values on the other object only
	 * make the result false. Uses the same two fields as hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CoSession)) {
			return false;
		}
		CoSession other = (CoSession) obj;
		if (this.coSessionId.equals(other.coSessionId) &&  this.coAppName.equals(other.coAppName)) {
			return true;
		}
		return false;
	}

	public void setTimeoutFlag(boolean timeoutFlag) {
		this.timeoutFlag = timeoutFlag;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public void setSessCookieName(String sessCookieName) {
		this.sessCookieName = sessCookieName;
	}
	
}
