package com.calbedor.idm.interact.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.interact.agent.ClientTransferV2;

/**
 * A server started without a licence refuses an agent's init on its socket, though the co-application is registered.
 */
public class BackendServerTest {

	@Test
	public void refusesAgentInitWithoutLicence() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		ClientTransferV2 transfer = new ClientTransferV2("127.0.0.1", 2005, "demoApp", null, new Properties());
		try {
			CoApp app = new CoApp();
			app.setCoAppName("demoApp");
			app.setAllowIPs("*");
			server.getModelService().getUIService().addCoApp(app);
			// init opens the connection, and initCoAppConfig then sends the request the server
			// refuses.
			transfer.init();
			try {
				transfer.initCoAppConfig();
				fail("init accepted without a licence");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("errCode[-101]"));
			}
			assertFalse(server.getBackendServer().isCoAppConnected(app));
		} finally {
			transfer.recycle();
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
