package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.UploadImageFile;
import com.calbedor.idm.exception.IdMException;

import java.util.Map;

/**
 * 上传图片(如实名认证的证件照)的保存.
 */
public interface IImageFileService {

	/**
	 * 检查文件能否上传: 超出大小时抛出UploadFileSizeExceedLimitException, 类型不允许时抛出
	 * UploadFileSuffixNotAllowException.
	 */
	void canUpload(String fileName, long fileSize) throws IdMException;

	/** 保存params中fileItem(commons-fileupload的FileItem)对应的文件, 返回其记录 */
	UploadImageFile upload(Map params) throws IdMException;
}
