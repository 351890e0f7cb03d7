/*
 * Mutable bean describing a registered analysis program for user operation records: id, names, jar
 * file name, main class, path and creator. It holds no logic, and each getter returns whatever its
 * setter last stored, so nothing is checked or normalised here.
 */
package com.calbedor.idm.data.bo.useroperation;

/**
 * An analysis program (jar) run on Hadoop over user operation records.
 */
public class UserOperationAnalyser {
	private int id;
	private String name;
	private String displayName;
	private String fileName;
	private String mainClass;
	private String path;
	private String createdUserName;
	/**
	 * Defaults to the construction time in milliseconds since the epoch, so an instance is stamped
	 * even if setCreatedTime is never called; a later setter call overwrites it, e.g. when loading
	 * a stored record.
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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
