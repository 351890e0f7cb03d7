/*
 * Mutable record pairing an object class name with a total count, plus int id and int updatedTime
 * fields; it has no logic beyond accessors.
 */
package com.calbedor.idm.data.bo;

public class ObjectCount {

	private String objectClass;

	private int totalCount;

	private int updatedTime;

	private int id;

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectCategory) {
		this.objectClass = objectCategory;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		this.updatedTime = updatedTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Uses Object's identity hashCode because it is not overridden, so two equal-looking counts
	 * print differently; id and updatedTime are left out.
	 */
	public String toString() {
		return new StringBuilder("ObjectCount@").append(this.hashCode())
				.append("[objectClass=").append(this.objectClass)
				.append(", totalCount=").append(this.totalCount).append("]")
				.toString();
	}

}
