package com.calbedor.idm.interact.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.interact.server.AgentEndpointBehindGate;

/**
 * A real AgentV2 against a started server, its packets handed to the server's operators behind the licence gate:
 * refused while its co-application is unknown, then, once registered, it answers the server charset (command 105)
 * and fetches a user (command 5).
 */
public class AgentV2Test {

	@Test
	public void refusedUntilCoAppRegisteredThenRoundTrips() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		AgentEndpointBehindGate endpoint = new AgentEndpointBehindGate(server);
		Map<String, String> props = new HashMap<String, String>();
		props.put("protocol.http.url", endpoint.start());
		AgentV2 agent = new AgentV2(AgentConfig.CFG_FILE);
		try {
			agent.updateProperties(props);
			// The agent's name comes from AgentConfig.CFG_FILE, not from props; no co-app of that
			// name exists yet, so start leaves no live socket.
			agent.start();
			assertFalse(agent.isSocketAlive());
			agent.stop();

			CoApp app = new CoApp();
			// Named to match the agent's configured name, so the next start is accepted.
			app.setCoAppName("demoApp");
			app.setAllowIPs("*");
			server.getModelService().getUIService().addCoApp(app);
			// A fresh agent is started instead of restarting the stopped one.
			agent = new AgentV2(AgentConfig.CFG_FILE);
			agent.updateProperties(props);
			agent.start();
			assertTrue(agent.isSocketAlive());
			assertEquals("utf-8", agent.getIdmServerCharset());
			assertEquals("admin", agent.getNewSSOUser("admin").getUserName());
		} finally {
			agent.stop();
			endpoint.stop();
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
