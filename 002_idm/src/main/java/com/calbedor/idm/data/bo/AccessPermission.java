/*
 * Holds one access rule that allows or denies an operator, given by operatorType and operatorName,
 * for the application with coAppId. It also carries optional time-pattern and IP restrictions,
 * stored as delimited strings. The class constants list the action flags, operator kinds and
 * restriction kinds, and the separators those strings use. Two rules are equal when operator name,
 * operator type and coAppId match, so a hash set keeps at most one rule per operator and
 * application, whatever its action.
 */
package com.calbedor.idm.data.bo;

import java.io.Serializable;

public class AccessPermission implements Serializable {
	
	private static final long serialVersionUID = -5599234113507199127L;
	// Fields
	public static final String ACTION_FLAG_ALLOW = "ALLOW";
	public static final String ACTION_FLAG_DENY = "DENY";
	/**
	 * Kinds of operator a rule can target; the chosen kind is stored in operatorType and is part
	 * of equality.
	 */
	public static final String PERMISSON_OPERATORTYPE_USERSOURCE = "USERSOURCE";
	public static final String PERMISSON_OPERATORTYPE_GROUP = "GROUP";
	public static final String PERMISSON_OPERATORTYPE_USER = "USER";
	public static final String PERMISSON_OPERATORTYPE_TITLE = "TITLE";
	public static final String PERMISSON_OPERATORTYPE_USERSOURCE_USER = "SOURCEUSER";
	public static final String PERMISSON_OPERATORTYPE_USERSOURCE_GROUP = "SOURCEGROUP";
	
	public static final String PERMISSON_RESTRICTION_TYPE_TIME="RESTRICTION_BY_TIME";
	public static final String PERMISSON_RESTRICTION_TYPE_IP="RESTRICTION_BY_IP";

	// ///////限制类型的相关参数
	public static final String TIME_PATTERN_HOURMINUTE = "00";
	/**
	 * Separators for restriction strings: '-' sits inside one time pattern between its start and
	 * end, or inside one IP segment; ';' splits several patterns or segments; the full-width comma
	 * is the separator for the readable IP form.
	 */
	public static final String TIME_PATTERN_SEPARATOR_STARTEND = "-";
	public static final String TIME_PATTERN_SEPARATOR_MUTILPATTERNS = ";";
	public static final String IP_SEGMENT_SEPARATOR_INTERNAL = "-";
	public static final String IP_SEGMENT_SEPARATOR_MULTI = ";";
	public static final String IP_SEGMENT_SEPARATOR_MULTI_READABLE = "，";
	
	private int id;
	private String operatorType;
	private String operatorName;
	private int coAppId;
	/**
	 * Compared case-sensitively with ACTION_FLAG_ALLOW by isAllow().
	 */
	private String action; // allow|deny
	private long createdTime;
	
	/**
	 * Delimited restriction strings, left null until set.
	 */
	private String allowAccessTimePattern;
	private String allowAccessIP;
	private String ipPolicyType;

	
	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * True only when action equals "ALLOW" exactly; null, "DENY" or another spelling such as
	 * "allow" yields false.
	 */
	public boolean isAllow() {
		if (ACTION_FLAG_ALLOW.equals(action)) {
			return true;
		} else {
			return false;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Identity ignores id, action, createdTime and the restrictions. operatorName and operatorType
	 * must be set on this object; a null name or type on the other object just compares unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AccessPermission)) {
			return false;
		}
		AccessPermission other = (AccessPermission) obj;
		if (this.operatorName.equals(other.operatorName)
				&& this.coAppId == other.coAppId
				&& this.operatorType.equals(other.operatorType)) {
			return true;
		}
		return false;
	}

	/**
	 * Mixes the same three fields as equals, with coAppId scaled by 100000: coAppId 3 adds 300000
	 * to the two string hashes, and int overflow simply wraps. Both strings must be non-null.
	 */
	@Override
	public int hashCode() {
		return this.operatorName.hashCode() + this.coAppId * 100 * 1000
				+ this.operatorType.hashCode();
	}

	public String getAllowAccessTimePattern() {
		return allowAccessTimePattern;
	}

	public void setAllowAccessTimePattern(String allowAccessTimePattern) {
		this.allowAccessTimePattern = allowAccessTimePattern;
	}

	public String getAllowAccessIP() {
		return allowAccessIP;
	}

	public void setAllowAccessIP(String allowAccessIP) {
		this.allowAccessIP = allowAccessIP;
	}

	public String getIpPolicyType() {
		return ipPolicyType;
	}

	public void setIpPolicyType(String ipPolicyType) {
		this.ipPolicyType = ipPolicyType;
	}

}
