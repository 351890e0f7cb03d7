package com.calbedor.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The server starts on a WEB-INF without a licence key, records the licence failure, opens no cluster bus (StandAlone),
 * creates the built-in administrator, and restarts on the same database, which holds the record of the shutdown.
 */
public class IdentityServerStartTest {

	@Test
	public void startsRecordsLicenceFailureAndRestartsOnSameDatabase() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		try {
			assertTrue(server.isRunning());
			assertEquals(9000, server.getStartErrorCode());
			// the port of the cluster bus (ids.cluster.properties) stays free
			new ServerSocket(7800, 1, InetAddress.getByName("localhost")).close();
			assertTrue(server.checkAdminPwd("ChangeMe-1"));
			// The password check is case-sensitive.
			assertFalse(server.checkAdminPwd("changeme-1"));
		} finally {
			server.shutdownServer();
		}
		assertFalse(server.isRunning());

		// the version flag written by the first start lets the second one pass the upgrade guard
		IdentityServer again = new IdentityServer();
		again.startServer(webInf);
		try {
			assertTrue(again.isRunning());
			assertEquals(9000, again.getStartErrorCode());
			// Exactly one matching log entry is expected, the one written by the first server's
			// shutdown. The database in webInf survives between the two starts.
			assertEquals(1, again.getModelService().getUIService().totalLogs(null, null, (byte) 4, null, "关闭系统", null, -2, null, null));
		} finally {
			again.shutdownServer();
			new File(webInf).delete();
		}
	}
}
