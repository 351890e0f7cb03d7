/*
 * Derives a lowercase file extension from a file name.
 */
package com.calbedor.idm.util;

/**
 * 文件工具
 */
public class FileUtil {

	/** 文件扩展名(小写, 不含"."); 没有扩展名时返回空串 */
	public static String getFiletype(String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return "";
		}
		// Takes the text after the last dot: "a.tar.GZ" gives "gz", and a trailing dot gives "".
		return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
	}
}
