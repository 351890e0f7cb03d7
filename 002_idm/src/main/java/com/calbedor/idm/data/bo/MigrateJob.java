/*
 * Holds the settings and progress of one user import or export: who started it and from where, the
 * target group, directory and file names, a search expression and counters. buildFilePath joins
 * filePath and fileName with the platform separator. getJobName builds a readable
 * operateType[operatorName] label. The creation time is stamped when the object is built.
 */
package com.calbedor.idm.data.bo;

import java.io.File;

/**
 * 管理员发起的用户导入或导出任务.
 */
public class MigrateJob {
	private int id;
	private String operateType;
	private String operatorName;
	private String operatorSource;
	private String ssoSessionId;
	private String groupName;
	/**
	 * Directory part only; buildFilePath appends the separator and fileName to it.
	 */
	private String filePath;
	private String fileName;
	private String failFileName;
	private String fileDownloadPath;
	private String fileType;
	private String clientIp;
	private String notifyAddress;
	private int totalNum;
	/**
	 * Primitive int that defaults to 0; no splitting by this count happens in this class.
	 */
	private int maxResultPerFile;
	private String searchExpression;
	/**
	 * Initialised to the current time when the object is built; setCreatedTime replaces it.
	 */
	private long createdTime = System.currentTimeMillis();

	/**
	 * 任务的文件: 目录filePath下的fileName.
	 */
	public String buildFilePath() {
		// new StringBuilder(null) throws NullPointerException, so filePath must be set first,
		// while a null fileName is appended as null; /data and users.csv give /data/users.csv on
		// Unix.
		return new StringBuilder(filePath).append(File.separator).append(fileName).toString();
	}

	public String getJobName() {
		// String.valueOf lets a null operateType print as null instead of failing; export and
		// admin give export[admin].
		return new StringBuilder(String.valueOf(operateType)).append('[').append(operatorName).append(']').toString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperatorSource() {
		return operatorSource;
	}

	public void setOperatorSource(String operatorSource) {
		this.operatorSource = operatorSource;
	}

	public String getSsoSessionId() {
		return ssoSessionId;
	}

	public void setSsoSessionId(String ssoSessionId) {
		this.ssoSessionId = ssoSessionId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFailFileName() {
		return failFileName;
	}

	public void setFailFileName(String failFileName) {
		this.failFileName = failFileName;
	}

	public String getFileDownloadPath() {
		return fileDownloadPath;
	}

	public void setFileDownloadPath(String fileDownloadPath) {
		this.fileDownloadPath = fileDownloadPath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getNotifyAddress() {
		return notifyAddress;
	}

	public void setNotifyAddress(String notifyAddress) {
		this.notifyAddress = notifyAddress;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getMaxResultPerFile() {
		return maxResultPerFile;
	}

	public void setMaxResultPerFile(int maxResultPerFile) {
		this.maxResultPerFile = maxResultPerFile;
	}

	public String getSearchExpression() {
		return searchExpression;
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
