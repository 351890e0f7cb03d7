/*
 * Checks that DemoAppActor turns an SSOUser's userGroupInfos text into SSOUserGroup entries in
 * their listed order, each carrying the user's name.
 */
package com.calbedor.idm.client.actor;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class StdHttpSessionBasedActorTest {

	@Test
	public void userGroupInfosGiveGroupsWithOrder() {
		Properties p = new Properties();
		p.setProperty("userName", "u1");
		// Of three entries, "g1:3" and "g2:x:y" must each yield a group, and "bad", which has no
		// colon, yields none, so the list holds 2.
		p.setProperty("userGroupInfos", "g1:3;bad;g2:x:y");
		List l = new DemoAppActor().listUserGroupInfo(new SSOUser(p));
		assertEquals(2, l.size());
		SSOUserGroup g = (SSOUserGroup) l.get(0);
		assertEquals("g1", g.getGroupDN());
		assertEquals(3, g.getUserOrderInGroup());
		assertEquals("u1", g.getUserName());
		assertEquals("g2", ((SSOUserGroup) l.get(1)).getGroupDN());
	}
}
