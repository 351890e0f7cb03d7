package com.calbedor.idm.interact.server;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.interact.agent.AgentConfig;
import com.calbedor.idm.interact.agent.AgentV2;

/**
 * A server started without a licence refuses an agent's init on its socket, though the co-application is registered.
 */
public class BackendServerTest {

	@Test
	public void refusesAgentInitWithoutLicence() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		AgentV2 agent = new AgentV2(AgentConfig.CFG_FILE);
		try {
			CoApp app = new CoApp();
			app.setCoAppName("demoApp");
			app.setAllowIPs("*");
			server.getModelService().getUIService().addCoApp(app);
			agent.start();
			assertFalse(agent.isSocketAlive());
			assertFalse(server.getBackendServer().isCoAppConnected(app));
		} finally {
			agent.stop();
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
