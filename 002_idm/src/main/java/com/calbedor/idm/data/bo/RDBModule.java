/*
 * Plain mutable record describing a loadable module. It holds the class name, names, description,
 * its own version and a separate IDS version, a dependency class name, cluster and auto-start
 * flags, a console URI, a load index, a status string and the last start time. There is no
 * validation or logic; booleans default to false, the int fields to 0 and the rest to null.
 */
package com.calbedor.idm.data.bo;

import java.util.Date;

public class RDBModule {

	private int id;

	private String moduleClass;

	private String name;

	private String nameDisplay;

	private String description;

	private String version;

	private String IDSVersion;

	private String dependModuleClass;

	private boolean supportIDSCluster;

	private boolean autoStart;

	private String consoleUri;

	private int loadIndex;

	private String status;

	private Date lastStartedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getModuleClass() {
		return moduleClass;
	}

	public void setModuleClass(String classname) {
		this.moduleClass = classname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameDisplay() {
		return nameDisplay;
	}

	public void setNameDisplay(String nameDisplay) {
		this.nameDisplay = nameDisplay;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIDSVersion() {
		return IDSVersion;
	}

	/**
	 * The parameter is named version but it sets IDSVersion, not the version field, so there is no
	 * shadowing and no this prefix is needed.
	 */
	public void setIDSVersion(String version) {
		IDSVersion = version;
	}

	public String getDependModuleClass() {
		return dependModuleClass;
	}

	public void setDependModuleClass(String dependModuleClass) {
		this.dependModuleClass = dependModuleClass;
	}

	public boolean isSupportIDSCluster() {
		return supportIDSCluster;
	}

	public void setSupportIDSCluster(boolean supportIDSCluster) {
		this.supportIDSCluster = supportIDSCluster;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getLastStartedTime() {
		return lastStartedTime;
	}

	/**
	 * Stores the given Date reference, and getLastStartedTime returns it as is, so a caller that
	 * changes that Date changes this record.
	 */
	public void setLastStartedTime(Date lastStartedTime) {
		this.lastStartedTime = lastStartedTime;
	}

	public int getLoadIndex() {
		return loadIndex;
	}

	public void setLoadIndex(int loadIndex) {
		this.loadIndex = loadIndex;
	}

	public String getConsoleUri() {
		return consoleUri;
	}

	public void setConsoleUri(String consoleUri) {
		this.consoleUri = consoleUri;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

}
