/*
 * Each test starts its own server on a fresh temporary WEB-INF, drives group changes through
 * WebHarness.api, and reads the results back through the group manager. The first adds dev with
 * sub-group web, reads web as an agent would, and checks that deletion is refused while a group
 * still has a child. The second moves g11 with its sub-group from g1 to g2, then tries an illegal
 * move.
 */
package com.calbedor.idm.model.service.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.WebHarness;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.agentop.APIAgentOperator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Group jobs on a fresh database: add with a sub-group through the v5 API, lookup by an agent (the operator of command
 * syncAddGroup as the socket server builds it) with the group's fields or none for an unknown group, delete.
 */
public class GroupJobsTest {

	@Test
	public void addWithSubGroupLookupByAgentAndDelete() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		IDSContext ctx = server.getModelService();
		try {
			// With no parentGroupId, dev is placed under the root, whose display name 所有用户 starts
			// every display-name path below it.
			IAPIResponse added = WebHarness.api(ctx, "groupAdd", "groupId", "dev", "groupDisplayName", "研发部", "groupEmail",
					"dev@localhost.org");
			assertEquals(added.getDescription(), 0, added.getCode());
			assertEquals(0, WebHarness.api(ctx, "groupAdd", "groupId", "web", "groupDisplayName", "前端组", "parentGroupId", "dev")
					.getCode());
			Group web = ctx.getGroupManager().findGroupByName("web");
			// The display-name path joins the display names of root, parent and group with '/'.
			assertEquals("所有用户/研发部/前端组", web.getGroupDisplayNameDN());
			assertEquals("dev@localhost.org", ctx.getGroupManager().findGroupByName("dev").getGroupMail());

			// Request items are matched in order to the v5 parameters appName and groupName, so
			// the items ids and web become appName=ids and groupName=web.
			APIAgentOperator syncAddGroup = new APIAgentOperator(ctx, "syncAddGroupV5", "appName", "groupName");
			ResponsePacket found = syncAddGroup.process(new RequestPacket(ProtocolConst.CMD_SYNC_ADDGROUP,
					new String[] { "ids", "web" }));
			// Response items are name:value strings such as groupId:web.
			List<String> data = Arrays.asList(found.getAllData());
			assertTrue(data.toString(), data.contains("groupId:web") && data.contains("groupDisplayName:前端组")
					&& data.contains("parentId:dev"));
			ResponsePacket unknown = syncAddGroup.process(new RequestPacket(ProtocolConst.CMD_SYNC_ADDGROUP,
					new String[] { "ids", "noSuchGroup" }));
			// An unknown group yields no items, whether the array is null or empty.
			assertTrue(unknown.getAllData() == null || unknown.getAllData().length == 0);

			// dev still has web beneath it, so deleting it must fail, while web has no children
			// and deletes with code 0.
			assertTrue(WebHarness.api(ctx, "groupDelete", "groupName", "dev").getCode() != 0);
			assertEquals(0, WebHarness.api(ctx, "groupDelete", "groupName", "web").getCode());
			assertNull(ctx.getGroupManager().findGroupByName("web"));
		} finally {
			server.shutdownServer();
			new File(webInf).delete();
		}
	}

	/** A group moved by groupEdit takes its level and path from the new parent, and so do the groups beneath it. */
	@Test
	public void movedGroupAndItsSubGroupTakeTheNewPath() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		IDSContext ctx = server.getModelService();
		try {
			// These setup calls don't check their codes; the later path and level checks would
			// fail if any add had not happened.
			WebHarness.api(ctx, "groupAdd", "groupId", "g1", "groupDisplayName", "G1");
			WebHarness.api(ctx, "groupAdd", "groupId", "g2", "groupDisplayName", "G2");
			WebHarness.api(ctx, "groupAdd", "groupId", "g11", "groupDisplayName", "G11", "parentGroupId", "g1");
			WebHarness.api(ctx, "groupAdd", "groupId", "g111", "groupDisplayName", "G111", "parentGroupId", "g11");
			// Only parentGroupId is given, so the display name G11 stays and only the parent
			// changes, as the new path shows.
			IAPIResponse moved = WebHarness.api(ctx, "groupEdit", "groupId", "g11", "parentGroupId", "g2");
			assertEquals(moved.getDescription(), 0, moved.getCode());
			Group g111 = ctx.getGroupManager().findGroupByName("g111");
			assertEquals("所有用户/G2/G11/G111", g111.getGroupDisplayNameDN());
			// g111 sits two levels below g2 (g2, then g11, then g111), so its level must be g2's
			// level plus 2; for example, if g2 is at level 2, g111 must be at level 4.
			assertEquals(ctx.getGroupManager().findGroupByName("g2").getLevel() + 2, g111.getLevel());
			// The old path under G1 must no longer resolve, and the query is expected to answer
			// -9999.
			assertEquals(-9999, WebHarness.api(ctx, "groupQueryByGroupDisplayNameDN", "groupDisplayNameDN", "所有用户/G1/G11")
					.getCode());

			// a group may not move under its own sub-group; the tree stays as it was
			assertTrue(WebHarness.api(ctx, "groupEdit", "groupId", "g11", "parentGroupId", "g111").getCode() != 0);
			// A refused move must leave the parent of g11 and the stored path of g111 unchanged.
			assertEquals("g2", ctx.getGroupManager().findGroupByName("g11").getParentId());
			assertEquals("所有用户/G2/G11/G111", ctx.getGroupManager().findGroupByName("g111").getGroupDisplayNameDN());
		} finally {
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
