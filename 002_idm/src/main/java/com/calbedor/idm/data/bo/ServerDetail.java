/*
 * Collects details about one server node: license and machine codes, the Java path, command,
 * version and class path, platform info, the running user's name and home, the server version and
 * jar info. Several setters pass their value through StringHelper.adjustLength with a per-field
 * limit before storing it. The matching getters therefore return the adjusted value rather than
 * the raw input.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.StringHelper;

public class ServerDetail {

	private int id;
	private int nodeId;
	//平台
	private String licenseCode;
	private String machineCode;
	//java
	private String javaPath;
	private String javaCommand;
	/**
	 * A plain int with no range check in its setter.
	 */
	private int maxOpenFiles;
	private String classPath;
	private String javaVersion;
	private String javaInfo;
	private String platformInfo;
	//系统属性
	private String userHome;
	private String userName;
	
	private String serverVersion;
	private String serverJarInfo;
	private String encAlgrithom;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	public String getJavaPath() {
		return javaPath;
	}

	/**
	 * Limits applied here and in the later setters are javaPath 512, javaCommand 2048, classPath
	 * 1024, javaInfo and platformInfo 256, and serverJarInfo 128. machineCode, userHome, userName,
	 * javaVersion, serverVersion and encAlgrithom are stored as given.
	 */
	public void setJavaPath(String javaPath) {
		//Path很可能比较长
		this.javaPath = StringHelper.adjustLength(javaPath, 512);
	}

	public String getJavaCommand() {
		return javaCommand;
	}

	public void setJavaCommand(String javaCommand) {
		//java Command可能非常长
		this.javaCommand = StringHelper.adjustLength(javaCommand, 2048);
	}

	public String getMachineCode() {
		return machineCode;
	}

	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	public int getMaxOpenFiles() {
		return maxOpenFiles;
	}

	public void setMaxOpenFiles(int maxOpenFiles) {
		this.maxOpenFiles = maxOpenFiles;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		//class path长度可能超长
		this.classPath = StringHelper.adjustLength(classPath,1024);
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getJavaInfo() {
		return javaInfo;
	}

	public void setJavaInfo(String javaInfo) {
		this.javaInfo = StringHelper.adjustLength(javaInfo, 256);
	}

	public String getPlatformInfo() {
		return platformInfo;
	}

	public void setPlatformInfo(String platformInfo) {
		this.platformInfo = StringHelper.adjustLength(platformInfo,256);
	}

	public String getUserHome() {
		return userHome;
	}

	public void setUserHome(String userHome) {
		this.userHome = userHome;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getServerJarInfo() {
		return serverJarInfo;
	}

	public void setServerJarInfo(String serverJarInfo) {
		this.serverJarInfo = StringHelper.adjustLength(serverJarInfo,128);
	}

	public String getEncAlgrithom() {
		return encAlgrithom;
	}

	public void setEncAlgrithom(String encAlgrithom) {
		this.encAlgrithom = encAlgrithom;
	}
}
