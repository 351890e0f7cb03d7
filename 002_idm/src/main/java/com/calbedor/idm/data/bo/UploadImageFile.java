/*
 * Mutable record of one stored upload: the owner's name, the file name the client sent, the name
 * the file was saved under, a URL, the file size and the upload time.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户上传的图片, 例如实名认证用的证件照.
 */
public class UploadImageFile {
	/**
	 * The identifier is named uploadFileId rather than id. UserRealNameInfo refers to an upload
	 * through an int field with the same name.
	 */
	private int uploadFileId;
	private String userName;
	private String originalFileName;
	private String newFileName;
	private String imageUrl;
	/**
	 * fileSize and uploadTime are longs that default to 0, and no unit is enforced for either
	 * here.
	 */
	private long fileSize;
	private long uploadTime;

	public int getUploadFileId() {
		return uploadFileId;
	}

	public void setUploadFileId(int uploadFileId) {
		this.uploadFileId = uploadFileId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getNewFileName() {
		return newFileName;
	}

	public void setNewFileName(String newFileName) {
		this.newFileName = newFileName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}
}
