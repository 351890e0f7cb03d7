/*
 * Immutable license details, built only through the private constructor, with one shared
 * placeholder for when no valid license exists. getAlreadyExpiredTime counts from the start of the
 * day after the expiry date, since that date itself is still valid.
 */
package com.calbedor.idm.system.license;

import com.calbedor.dev4.license.LicenseInfo;
import com.calbedor.idm.LicenseConst;

import java.util.Date;

/**
 * IDS的授权信息
 */
public class IDSLicenseInfo extends LicenseInfo {
	/**
	 * One day in milliseconds, added to expireDate to move the expiry point to the following day.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/** 没有有效授权时的授权信息 */
	private static final IDSLicenseInfo NULL_LICENSE_INFO = new IDSLicenseInfo(
			LicenseConst.STATUS_KEYMISSED, false, 0, null, 0, false);

	private final int licenseStatus;
	private final boolean valid;
	private final int availableTrialDays;
	private final Date expireDate;
	private final int sessionLimits;
	private final boolean clusterEdition;

	private IDSLicenseInfo(int licenseStatus, boolean valid, int availableTrialDays,
			Date expireDate, int sessionLimits, boolean clusterEdition) {
		this.licenseStatus = licenseStatus;
		this.valid = valid;
		this.availableTrialDays = availableTrialDays;
		this.expireDate = expireDate;
		this.sessionLimits = sessionLimits;
		this.clusterEdition = clusterEdition;
	}

	public static IDSLicenseInfo getNullLicenseInfo() {
		return NULL_LICENSE_INFO;
	}

	public int getLicenseStatus() {
		return licenseStatus;
	}

	public boolean isValid() {
		return valid;
	}

	public int getAvailableTrialDays() {
		return availableTrialDays;
	}

	/** 到期日(当天仍有效) */
	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 * 到期日次日零点起已过期的毫秒数; 未过期或无到期日时不大于0
	 */
	public long getAlreadyExpiredTime() {
		if (expireDate == null)
			return 0;
		// E.g. expireDate at midnight of day D: checked at noon of D+1 this gives +12 h in ms, and
		// at noon of D it gives -12 h.
		return System.currentTimeMillis() - (expireDate.getTime() + ONE_DAY_MILLIS);
	}

	/** 授权的SSO会话数, 单位为万 */
	public int getSessionLimits() {
		return sessionLimits;
	}

	public boolean isClusterEdition() {
		return clusterEdition;
	}
}
