package com.calbedor.idm.interact.agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.interact.server.AgentEndpointBehindGate;

/**
 * An AgentV2 with coApp.autoAdd on, for a co-application the server does not know: on start it asks whether its
 * name exists (command 104) and has the server add it (101-103); its packets go to the server's operators behind the
 * licence gate.
 */
public class AgentAutoAddCoAppTest {

	@Test
	public void unknownCoAppIsAddedOnStart() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		AgentEndpointBehindGate endpoint = new AgentEndpointBehindGate(server);
		// Created before the try so the finally can stop it.
		AgentV2 agent = new AgentV2(AgentConfig.CFG_FILE);
		try {
			Map<String, String> props = new HashMap<String, String>();
			// The agent's HTTP transport goes to the in-process endpoint, not to a real web
			// application.
			props.put("protocol.http.url", endpoint.start());
			props.put(AgentConfig.NAME, "autoApp.v1");
			props.put("coApp.autoAdd", "true");
			props.put("coApp.type", "demo");
			props.put("coApp.version", "1.0");
			props.put("coApp.rootUrl", "http://localhost:8081/demo");
			props.put("coApp.notifyUrl", "http://localhost:8081/demo/ids_client.jsp");
			agent.updateProperties(props);
			// Absent before start, and nothing between the two assertions adds it, so the agent's
			// start must have added it.
			assertNull(server.getModelService().getCoAppManager().findCoAppByName("autoApp.v1"));
			agent.start();
			assertNotNull(server.getModelService().getCoAppManager().findCoAppByName("autoApp.v1"));
		} finally {
			agent.stop();
			endpoint.stop();
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
