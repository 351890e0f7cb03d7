/*
 * Reports an upload rejected for its file suffix, with only a message for IdMException.
 */
package com.calbedor.idm.exception;

/**
 * 上传文件的类型(后缀)不被允许
 */
public class UploadFileSuffixNotAllowException extends IdMException {

	public UploadFileSuffixNotAllowException(String msg) {
		super(msg);
	}
}
