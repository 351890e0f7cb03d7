/*
 * Starts each licence server on an empty temporary WEB-INF and expects IDSLicenseException, after
 * which the server must report no valid licence.
 */
package com.calbedor.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.IDSContextFactory;
import com.calbedor.idm.model.logging.LogManager;
import com.calbedor.idm.system.license.IDSLicenseInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both licence servers on a WEB-INF without a key file (IdentityServerStartTest checks the recorded start error). */
public class LicenseServerTest {
	@Rule
	public TemporaryFolder webInf = new TemporaryFolder();

	@Test
	public void v35ServerWithoutKeyFallsBackToJavaVerifierAndHasNoValidLicense() throws Exception {
		final List<String> sysEvents = new ArrayList<String>();
		IDSContext ctx = IDSContextFactory.createInstance(null);
		Field logManager = IDSContext.class.getDeclaredField("logManager");
		logManager.setAccessible(true);
		// Replaces the context's private logManager, by reflection, with a subclass that only
		// collects system event messages, so the test can see what start-up logs.
		logManager.set(ctx, new LogManager(ctx) {
			public void logSysEvent(String msg, String detail) {
				sysEvents.add(msg);
			}
		});
		V35LicenseServer server = new V35LicenseServer(ctx);
		try {
			server.startServer(webInf.getRoot().getPath());
			fail("started without a key");
		} catch (IDSLicenseException expected) {
		}
		// Exactly one system event may be recorded during the failed start: the failed load of the
		// JNI key verifier.
		assertEquals("[加载JNI Key验证器失败]", sysEvents.toString());
		assertTrue(server.noValidLicense());
		// assertSame: with no key, the server must return the shared null licence info object
		// itself, not an equal one.
		assertSame(IDSLicenseInfo.getNullLicenseInfo(), server.getLicenseInfo());
		assertEquals("license不存在", server.getLicenseStatusAsStr());
	}

	@Test
	public void legacyServerWithoutKeyFileReportsKeyMissing() throws Exception {
		// The legacy server gets a null context here; its exception message must name the missing
		// licence file, and its status becomes STATUS_KEYMISSED.
		LicenseServer server = new LicenseServer(null);
		try {
			server.startServer(webInf.getRoot().getPath());
			fail("started without " + LicenseConst.IDS_LICENSE_FILE_NAME);
		} catch (IDSLicenseException e) {
			assertTrue(e.getMessage().contains(LicenseConst.IDS_LICENSE_FILE_NAME));
		}
		assertEquals(LicenseConst.STATUS_KEYMISSED, server.getLicenseStatus());
		assertTrue(server.noValidLicense());
	}
}
