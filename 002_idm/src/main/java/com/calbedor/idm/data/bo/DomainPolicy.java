/*
 * Holds one policy between a subject domain and an object domain, each stored by id and by name.
 * The policy itself is kept as a plain string.
 */
package com.calbedor.idm.data.bo;

/**
 * 主体域对客体域的策略, 见DomainPolicyType.
 */
public class DomainPolicy {
	private int id;
	private int subjectId;
	private String subjectName;
	private int objectId;
	private String objectName;
	private String policy;

	public void setPolicyType(DomainPolicyType policyType) {
		// Stores the string from DomainPolicyType.getDomainPolicyType, so setPolicy and
		// setPolicyType write the same field; a null type clears it to null.
		this.policy = policyType == null ? null : policyType.getDomainPolicyType();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
}
