/*
 * Mutable record of one identity-document submission: user and source names, the document's type,
 * number and name, a reference to an upload, a confirmation flag and a creation time.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户为实名认证提交的证件信息.
 */
public class UserRealNameInfo {
	private int id;
	private String userName;
	private String sourceName;
	private String certificateType;
	private String certificateNum;
	private String certificateName;
	/**
	 * An int matching UploadImageFile.uploadFileId. It is 0 until set, and no upload object is
	 * loaded here.
	 */
	private int uploadFileId;
	/**
	 * Defaults to false, so a new submission starts unconfirmed until setConfirmed(true) is
	 * called.
	 */
	private boolean confirmed;
	/**
	 * Filled from the clock at construction, so it reflects when the object was built; loading
	 * code can overwrite it through setCreatedTime.
	 */
	private long createdTime = System.currentTimeMillis();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}

	public String getCertificateNum() {
		return certificateNum;
	}

	public void setCertificateNum(String certificateNum) {
		this.certificateNum = certificateNum;
	}

	public String getCertificateName() {
		return certificateName;
	}

	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}

	public int getUploadFileId() {
		return uploadFileId;
	}

	public void setUploadFileId(int uploadFileId) {
		this.uploadFileId = uploadFileId;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
