/*
 * Answers every license query with fixed values and does nothing on start, stop or write. It
 * therefore reports an unregistered trial with no valid license, zero days left and no status
 * text.
 */
package com.calbedor.idm;

import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.system.license.IDSLicenseInfo;

import java.io.IOException;

/**
 * 方便测试的 空的.
 * 
 */
class NullLicenseServer implements ILicenseServer{

	public int getAvailableTrialDays() {
		return 0;
	}

	/**
	 * 0 lies in the non-expired range that the interface defines for getAlreadyExpiredTime.
	 */
	public long getAlreadyExpiredTime() {
		return 0;
	}

	public String getLicenseStatusAsStr() {
		return null;
	}

	public String getRegUserCode() {
		return null;
	}

	public boolean isClusterEdition() {
		return false;
	}

	public boolean licenseRegistered() {
		return false;
	}

	public boolean licenseStillOnTrail() {
		return true;
	}

	public boolean noValidLicense() {
		return true;
	}

	public void startServer(String basePath) throws IDSLicenseException {

	}

	public void stopServer() {

	}

	public void writeLicenseCode(String basePath, String lc) throws IOException, IDSLicenseException {
	}

	public IDSLicenseInfo getLicenseInfo() {
		return null;
	}

	public void updateTrialRemainDays() {
		
	}

	public void logExpiryEvent(long expiryCheckTime) {
		
	}

}
