/*
 * Reports an upload rejected for size, with only a message for IdMException.
 */
package com.calbedor.idm.exception;

/**
 * 上传文件的大小超出限制
 */
public class UploadFileSizeExceedLimitException extends IdMException {

	public UploadFileSizeExceedLimitException(String msg) {
		super(msg);
	}
}
