/*
 * Runs the identity server twice over one temporary WEB-INF directory. The first run saves the
 * UserSource and the just-in-time settings and shuts down. The second run, started on the same
 * directory, checks login against the directory entries. Both servers, the directory and the
 * temporary directory are released in finally blocks, so a failed assertion still frees port 10389
 * and the directory for the next test.
 */
package com.calbedor.idm.data.access.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * An LDAP user source "corp" (LdapUserSource over the in-memory directory) named as the just-in-time source: a user of
 * the directory logging in with sourceName "corp" is brought into IDS and authenticated by the source; a wrong password
 * is refused.
 */
public class LdapUserSourceTest {

	@Test
	public void sourceUserLogsInAndIsCreatedJustInTime() throws Exception {
		// startDirectory listens on port 10389 and binds cn=Directory Manager with password
		// secret, and the LDAP_URL, AUTH_USER and AUTH_PWD below must match these.
		InMemoryDirectoryServer directory = LdapUserStoreTest.startDirectory();
		// The group entry is added first because an LDAP entry can only be added under an existing
		// parent, and the user's DN sits under ou=EveryOne.
		directory.add("dn: ou=EveryOne,dc=ids,dc=test", "objectClass: top", "objectClass: organizationalUnit",
				"objectClass: idsGroup", "ou: EveryOne");
		directory.add("dn: uid=li.lei,ou=EveryOne,dc=ids,dc=test", "objectClass: top", "objectClass: inetOrgPerson",
				"objectClass: idsUser", "uid: li.lei", "cn: Li Lei", "sn: Li", "ou: EveryOne", "mail: li@corp.test",
				"userPassword: Li-pass1", "actived: TRUE", "createdDateAsLong: 0", "lastLoginDate: 0", "lastLogoutDate: 0",
				"lockUntilThisTime: 0");
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		try {
			UserSource corp = new UserSource();
			corp.setSourceName("corp");
			corp.setType("LDAP");
			corp.setAuthClassName(LdapUserSource.class.getName());
			corp.setAccessClassName(LdapUserSource.class.getName());
			// sourceCfg is a set of KEY=value lines separated by newlines, and BASEDN names the
			// suffix the directory was created with.
			corp.setSourceCfg("LDAP_URL=ldap://localhost:10389\nAUTH_BY=simple\nAUTH_USER=cn=Directory Manager\n"
					+ "AUTH_PWD=secret\nBASEDN=dc=ids,dc=test\n");
			server.getModelService().getDbAccessor().save(corp);
			server.getModelService().getGlobalConfigMgr().updateConfig("sys.login.jit.open", "true");
			server.getModelService().getGlobalConfigMgr().updateConfig("sys.login.jit.sourceName", "corp");
		} finally {
			server.shutdownServer();
		}

		// the user sources and the just-in-time login are taken up at start
		server = new IdentityServer();
		server.startServer(webInf);
		try {
			IDSContext ctx = server.getModelService();
			// Before any login the user is absent from IDS under source corp, so finding it
			// afterwards shows the login created it.
			assertNull(ctx.getUserManager().findByName("li.lei", "corp"));
			try {
				login(ctx, "li.lei", "wrong");
				fail("a wrong password logs in");
			} catch (IdMException e) {
				// The refusal must come as an IdMException with error code 1020, the same code
				// LdapUserStoreTest expects for a wrong password.
				assertEquals(1020, e.getErrCode());
			}
			assertTrue(login(ctx, "li.lei", "Li-pass1"));
			User user = ctx.getUserManager().findByName("li.lei", "corp");
			// The created user keeps the source name and takes its email from the mail attribute
			// of the directory entry.
			assertEquals("corp", user.getSourceName());
			assertEquals("li@corp.test", user.getEmail());
		} finally {
			server.shutdownServer();
			// shutDown(true) also closes connections still open to the directory.
			directory.shutDown(true);
			new File(webInf).delete();
		}
	}

	/**
	 * Each login gets a fresh SSO session under a generated id, created before login is called
	 * with that id; the request names source corp.
	 */
	private static boolean login(IDSContext ctx, String userName, String password) throws IdMException {
		String ssoId = ctx.generateSessionId();
		ctx.getSSOSessionManager().createNew(ssoId, "127.0.0.1");
		return ctx.getLoginController().login(new SimpleAuthnRequest(userName, password, "corp", "ids", "127.0.0.1"), ssoId, null);
	}
}
