/*
 * Checks that LoginResult splits "code:…;message:…" fail info into code and message, keeping
 * colons inside the message, and gives no code for plain text.
 */
package com.calbedor.idm.interact.agent;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginResultTest {

	@Test
	public void failInfoSplitsIntoCodeAndMessage() {
		LoginResult r = new LoginResult();
		r.setFailInfo("code:1101;message:用户:u1 不存在");
		assertEquals("1101", r.getFailInfoCode());
		assertEquals("用户:u1 不存在", r.getFailInfoMessage());
		r = new LoginResult();
		r.setFailInfo("bad password");
		assertEquals("bad password", r.getFailInfo());
		assertNull(r.getFailInfoCode());
	}
}
