/*
 * Reads the license code from a properties-format key file under the given base path. Returns null
 * when the file is missing or unreadable, or lacks the code key.
 */
package com.calbedor.idm.system.license;

import com.calbedor.dev4.license.IKeyFinder;
import com.calbedor.idm.LicenseConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 从WEB-INF目录下的授权文件trsids.key中读取注册码(licenseCode)
 */
public class IDSV3KeyFinder implements IKeyFinder {
	private static final Logger LOG = Logger.getLogger(IDSV3KeyFinder.class);

	private final File keyFile;

	public IDSV3KeyFinder(String basePath) {
		keyFile = new File(basePath, LicenseConst.IDS_LICENSE_FILE_NAME);
	}

	public String findKey() {
		// isFile is also false for a directory, so a directory with that name counts as missing.
		if (!keyFile.isFile()) {
			LOG.warn("license file [" + keyFile + "] not found!");
			return null;
		}
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(keyFile);
			props.load(in);
		} catch (IOException e) {
			LOG.error("fail to read license file [" + keyFile + "]", e);
			return null;
		} finally {
			// The stream is closed on every path; a close failure is only logged and does not
			// change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.warn("fail to close license file [" + keyFile + "]", e);
				}
			}
		}
		return props.getProperty(LicenseConst.KEY_LICENSECODE);
	}
}
