/*
 * Pins IDSAccessHelper's path rules. Debug, upgrade and licence pages are ignored, but the console
 * index is not. A userhome registration page is recognized under any prefix. A remote API call is
 * recognized by the /api/v5 path, or by /service with remoteapi.
 */
package com.calbedor.idm.admin.filter;

import static org.junit.Assert.*;

import org.junit.Test;

public class IDSAccessHelperTest {

	@Test
	public void adminFilterPathRules() {
		IDSAccessHelper h = new IDSAccessHelper();
		assertTrue(h.isShouldIgnorePath("/admin/debug/a.jsp"));
		assertTrue(h.isShouldIgnorePath("/admin/upgrade/a.jsp"));
		assertTrue(h.isShouldIgnorePath("/ids/admin/sys/license.jsp"));
		assertFalse(h.isShouldIgnorePath("/admin/index.jsp"));
		assertTrue(h.isRegisterUserPath("/x/admin/userhome/regUser.jsp"));
		assertTrue(h.isRemoteAPIRequest("/api/v5", null));
		assertTrue(h.isRemoteAPIRequest("/service", "remoteapi"));
		assertFalse(h.isRemoteAPIRequest("/admin/api", "x"));
	}
}
