/*
 * Checks the text getStatusString gives for each licence status: fixed strings for registered, key
 * missing and expired. A temporary licence gets a message built from the days left, where 0 reads
 * as expiring today and a negative count as already expired. An unknown code yields 未知.
 */
package com.calbedor.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseConstTest {

	@Test
	public void statusTextFollowsStatusAndTrialDays() {
		assertEquals("已注册", LicenseConst.getStatusString(LicenseConst.STATUS_REGED, -5));
		assertEquals("license不存在", LicenseConst.getStatusString(LicenseConst.STATUS_KEYMISSED, 3));
		assertEquals("未注册", LicenseConst.getStatusString(LicenseConst.STATUS_EXPIRED, 3));
		assertTrue(LicenseConst.getStatusString(LicenseConst.STATUS_TEMP, 7).contains("<b>7</b>"));
		assertTrue(LicenseConst.getStatusString(LicenseConst.STATUS_TEMP, 0).contains("今天过期"));
		assertTrue(LicenseConst.getStatusString(LicenseConst.STATUS_TEMP, -1).contains("已过期"));
		assertEquals("未知", LicenseConst.getStatusString(42, 3));
	}
}
