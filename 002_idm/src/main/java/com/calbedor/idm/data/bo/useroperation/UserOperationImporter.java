/*
 * Mutable bean describing a registered importer: id, names, the class path of the processor and
 * its creator. It holds no logic; getters return what the setters stored.
 */
package com.calbedor.idm.data.bo.useroperation;

/**
 * A processor class that imports user operation records into Hadoop.
 */
public class UserOperationImporter {
	private int id;
	private String name;
	private String displayName;
	private String classPath;
	private String createdUserName;
	/**
	 * Set to the construction time in epoch milliseconds unless setCreatedTime replaces it, so
	 * freshly built instances carry a creation time without extra calls.
	 */
	private long createdTime = System.currentTimeMillis();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public String getCreatedUserName() {
		return createdUserName;
	}

	public void setCreatedUserName(String createdUserName) {
		this.createdUserName = createdUserName;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
