/*
 * Round-trips a user and password through LoginEncoder's login info, and checks that blank or
 * malformed input gives null rather than an exception.
 */
package com.calbedor.idm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginEncoderTest {

	@Test
	public void autoLoginInfoGivesBackUserAndPassword() {
		String info = LoginEncoder.encodeInfo("张三&1", "p_w?d");
		assertEquals("张三&1", LoginEncoder.decodeUser(info));
		assertEquals("p_w?d", LoginEncoder.decodePwd(info));
		// getURLSafeUser percent-encodes the '&' in the user name as %26.
		assertEquals("u%261", LoginEncoder.getURLSafeUser(LoginEncoder.encodeInfo("u&1", "p")));
	}

	@Test
	public void blankUserOrInfoWithoutSeparatorGivesNull() {
		assertNull(LoginEncoder.encodeInfo(" ", "p"));
		assertNull(LoginEncoder.decodeUser(LoginEncoder.encode("u")));
		assertNull(LoginEncoder.decodePwd(""));
	}
}
