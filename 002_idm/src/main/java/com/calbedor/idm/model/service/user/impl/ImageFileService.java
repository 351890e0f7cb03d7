/*
 * Checks and stores uploaded images for real-name checks. canUpload applies a size limit and an
 * allowed-suffix list, both taken from global config. upload takes the FileItem from the params
 * map and runs those checks. It then writes the file with a newly generated name under a directory
 * beside the web-info directory, and saves a record of the original name, the stored name and a
 * relative URL.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.UploadImageFile;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.UploadFileSizeExceedLimitException;
import com.calbedor.idm.exception.UploadFileSuffixNotAllowException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IImageFileService;
import com.calbedor.idm.util.FileUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/**
 * 上传图片保存在web应用的private/(sys.reg.realname.upload.filepath)目录下, 记录存于数据库.
 */
public class ImageFileService implements IImageFileService {

	private final IDSContext idsCtx;

	public ImageFileService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void canUpload(String fileName, long fileSize) throws IdMException {
		// The default limit is 1024000 bytes. Only a larger size is refused, so a file of exactly
		// 1024000 bytes passes.
		long maxSize = idsCtx.getGlobalConfigMgr().getConfigValueAsLong("sys.reg.realname.upload.maxsize", 1024000L);
		if (fileSize > maxSize) {
			throw new UploadFileSizeExceedLimitException("file [" + fileName + "] size " + fileSize + " > " + maxSize);
		}
		String allowed = idsCtx.getGlobalConfigMgr().getConfigValue("sys.reg.realname.upload.suffix",
				"jpg,jpeg,png,gif,bmp");
		// The configured list is lower-cased, split on commas and trimmed before comparison; for
		// example, " JPG, png" allows jpg and png.
		if (!Arrays.asList(StringHelper.splitAndTrim(allowed.toLowerCase(), ",")).contains(FileUtil.getFiletype(fileName))) {
			throw new UploadFileSuffixNotAllowException("file [" + fileName + "] type not allowed");
		}
	}

	public UploadImageFile upload(Map params) throws IdMException {
		FileItem item = (FileItem) params.get("fileItem");
		// A map without a file item gives null instead of an error.
		if (item == null) {
			return null;
		}
		// Only the last path element of the submitted name is kept as the original file name.
		String fileName = new File(item.getName()).getName();
		canUpload(fileName, item.getSize());
		String path = "private/" + idsCtx.getGlobalConfigMgr().getConfigValue("sys.reg.realname.upload.filepath", "realname");
		// The directory is resolved against the parent of the web-info directory, not against the
		// web-info directory itself.
		File dir = new File(new File(idsCtx.getWebInfoUrl()).getParentFile(), path);
		// The stored name is a newly generated id plus the original suffix, so two uploads with
		// the same original name get different stored names when their generated ids differ.
		String newFileName = idsCtx.generateSessionId() + "." + FileUtil.getFiletype(fileName);
		try {
			// The result of mkdirs is not checked; if the directory cannot be made, the write
			// fails and that failure is rethrown as an IdMException.
			dir.mkdirs();
			item.write(new File(dir, newFileName));
		} catch (Exception e) {
			throw new IdMException("fail to save upload file [" + fileName + "]: " + e.getMessage());
		}
		UploadImageFile image = new UploadImageFile();
		image.setUserName((String) params.get("userName"));
		image.setOriginalFileName(fileName);
		image.setNewFileName(newFileName);
		// The URL is relative; with the default setting it is private/realname/ followed by the
		// stored name.
		image.setImageUrl(path + "/" + newFileName);
		image.setFileSize(item.getSize());
		image.setUploadTime(System.currentTimeMillis());
		idsCtx.getDbAccessor().save(image);
		return image;
	}
}
