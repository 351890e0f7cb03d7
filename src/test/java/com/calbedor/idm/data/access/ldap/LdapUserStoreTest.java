/*
 * Starts an in-memory LDAP directory holding only its base entry, then an identity server
 * configured to keep users there. It checks the entries the server's start writes, that
 * registration stores a user in the directory, and that password login succeeds or is refused.
 * startDirectory is package-visible so LdapUserSourceTest can reuse the same directory setup.
 */
package com.calbedor.idm.data.access.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * userStore=LDAP (src/test/ldap-store/security.ini, on this class's classpath only): the server starts on the in-memory
 * directory of the test /ldap.properties, the root group, the built-in administrator and a registered user are kept there
 * and log in.
 */
public class LdapUserStoreTest {

	/** The directory named by the test /ldap.properties, holding only its base entry. */
	static InMemoryDirectoryServer startDirectory() throws Exception {
		// dc=ids,dc=test is the suffix every entry in these tests sits under.
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=ids,dc=test");
		cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
		// With the schema set to null the directory checks no schema, so object classes such as
		// idsUser and idsGroup and attributes such as actived are accepted.
		cfg.setSchema(null);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(cfg);
		// The base entry must exist before any entry below it can be added.
		directory.add("dn: dc=ids,dc=test", "objectClass: top", "objectClass: domain", "dc: ids");
		directory.startListening();
		return directory;
	}

	@Test
	public void serverStartsOnDirectoryAndRegisteredUserLogsIn() throws Exception {
		InMemoryDirectoryServer directory = startDirectory();
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		try {
			IDSContext ctx = server.getModelService();
			assertTrue(server.isRunning());
			// Before start the directory held only the base entry, so these two entries were
			// written by the server's start.
			assertTrue(directory.entryExists("ou=EveryOne,dc=ids,dc=test"));
			assertTrue(directory.entryExists("uid=admin,ou=EveryOne,dc=ids,dc=test"));

			ctx.getServiceContext().getRegisterService().register(new User("li.lei", "Li-pass1"), null);
			// A SUB search covers the whole tree under the base, so a count of 1 shows the
			// registered user was stored exactly once.
			assertEquals(1, directory.search("dc=ids,dc=test", com.unboundid.ldap.sdk.SearchScope.SUB, "(uid=li.lei)").getEntryCount());

			assertTrue(login(ctx, "admin", "ChangeMe-1"));
			assertTrue(login(ctx, "li.lei", "Li-pass1"));
			try {
				login(ctx, "li.lei", "wrong");
				fail("a wrong password logs in");
			} catch (IdMException e) {
				assertEquals(1020, e.getErrCode());
			}
		} finally {
			server.shutdownServer();
			directory.shutDown(true);
			new File(webInf).delete();
		}
	}

	private static boolean login(IDSContext ctx, String userName, String password) throws IdMException {
		String ssoId = ctx.generateSessionId();
		ctx.getSSOSessionManager().createNew(ssoId, "127.0.0.1");
		// Unlike LdapUserSourceTest, the request names no source.
		return ctx.getLoginController().login(new SimpleAuthnRequest(userName, password, null, "ids", "127.0.0.1"), ssoId, null);
	}
}
