package com.calbedor.idm.model.service.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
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

	private static IAPIResponse api(IDSContext ctx, String name, String... kv) {
		APIRequest request = new APIRequest();
		request.setAppName("ids");
		for (int i = 0; i < kv.length; i += 2)
			request.addParameter(kv[i], kv[i + 1]);
		return ctx.getApiServer().process(name, request, new APIResponse());
	}

	@Test
	public void addWithSubGroupLookupByAgentAndDelete() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		IDSContext ctx = server.getModelService();
		try {
			IAPIResponse added = api(ctx, "groupAdd", "groupId", "dev", "groupDisplayName", "研发部", "groupEmail",
					"dev@localhost.org");
			assertEquals(added.getDescription(), 0, added.getCode());
			assertEquals(0, api(ctx, "groupAdd", "groupId", "web", "groupDisplayName", "前端组", "parentGroupId", "dev")
					.getCode());
			Group web = ctx.getGroupManager().findGroupByName("web");
			assertEquals("所有用户/研发部/前端组", web.getGroupDisplayNameDN());
			assertEquals("dev@localhost.org", ctx.getGroupManager().findGroupByName("dev").getGroupMail());

			APIAgentOperator syncAddGroup = new APIAgentOperator(ctx, "syncAddGroupV5", "appName", "groupName");
			ResponsePacket found = syncAddGroup.process(new RequestPacket(ProtocolConst.CMD_SYNC_ADDGROUP,
					new String[] { "ids", "web" }));
			List<String> data = Arrays.asList(found.getAllData());
			assertTrue(data.toString(), data.contains("groupId:web") && data.contains("groupDisplayName:前端组")
					&& data.contains("parentId:dev"));
			ResponsePacket unknown = syncAddGroup.process(new RequestPacket(ProtocolConst.CMD_SYNC_ADDGROUP,
					new String[] { "ids", "noSuchGroup" }));
			assertTrue(unknown.getAllData() == null || unknown.getAllData().length == 0);

			assertTrue(api(ctx, "groupDelete", "groupName", "dev").getCode() != 0);
			assertEquals(0, api(ctx, "groupDelete", "groupName", "web").getCode());
			assertNull(ctx.getGroupManager().findGroupByName("web"));
		} finally {
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
