/*
 * Calls the SOAP services deployed by the webapp's server-config.wsdd, with an IdentityServer
 * started in a temporary WEB-INF directory behind them. Each test goes through soap(), which
 * invokes one operation over Axis's local transport, so no HTTP listener is involved. Element 0 of
 * each answer is the result code and element 1 is the description. The user test chains register,
 * authenticate, edit, query and verify, while the group tests add, edit, query and delete. All
 * tests share one server, so each group test uses its own group names.
 */
package com.calbedor.idm.api.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.admin.servlet.IdmServerFactory;

/**
 * The SOAP web services of the shipped WEB-INF/server-config.wsdd, called by Axis's own client over its local transport on a
 * started server: each service's answer is [code, description, service class].
 */
public class WebServicesTest {
	private static String webInf;
	private static IdentityServer server;
	private static AxisServer engine;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh temporary directory serves as the server's WEB-INF for this run.
		webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		server = new IdentityServer();
		server.startServer(webInf);
		IdmServerFactory.setIdmServer(server);
		// The wsdd path is relative to the working directory, so the tests must run from the
		// directory that holds 002_idm.
		engine = new AxisServer(new FileProvider("002_idm/src/main/webapp/WEB-INF", "server-config.wsdd"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdownServer();
		// File.delete removes only an empty directory; if files remain it returns false without
		// throwing.
		new File(webInf).delete();
	}

	@Test
	public void userServices() throws Exception {
		String[] reg = soap("userRegisterService", "doRegisterUserServiceDefault",
				"userName=wsUser&password=Secret-1&email=ws@example.com&firstName=Web&lastName=Service");
		// A successful registration here answers 1009, not 0; the whole answer array becomes the
		// failure message.
		assertEquals(Arrays.asList(reg).toString(), "1009", reg[0]);
		assertEquals("0", soap("userAuthService", "doUserAuthServiceDefaultSource", "wsUser", "Secret-1")[0]);
		// The same user with a wrong password gives -1, which shows the 0 above came from the
		// password check.
		assertEquals("-1", soap("userAuthService", "doUserAuthServiceDefaultSource", "wsUser", "wrong")[0]);
		assertEquals("0", soap("userEditService", "doEditUserServiceDefault", "userName=wsUser&password=Secret-1&nickName=soapy")[0]);
		String[] query = soap("userQueryService", "doUserQueryServiceDefault", "wsUser", "Secret-1");
		// The description is an &-joined key=value string; "nickName=soapy&" shows the edit was
		// stored, with more fields following it.
		assertTrue(query[1], query[0].equals("0") && query[1].contains("nickName=soapy&"));
		// userInfoVerifyService is asked about the userName "wsOther", which no test registers,
		// and is expected to answer 0.
		assertEquals("0", soap("userInfoVerifyService", "doUserInfoVerifyService", "userName", "wsOther")[0]);
	}

	@Test
	public void groupServices() throws Exception {
		assertEquals("0", soap("groupAddService", "doAddGroupServiceDefault", "groupName=wsGroup&displayName=WS&parentGroupName=EveryOne")[0]);
		assertEquals("0", soap("groupEditService", "doEditGroupServiceDefault", "groupName=wsGroup&groupDesc=soap")[0]);
		String[] query = soap("groupQueryService", "doQueryGroupService", "wsGroup");
		assertTrue(query[1], query[0].equals("0") && query[1].contains("&groupDesc=soap&") && query[1].contains("&displayName=WS&"));
		assertEquals("0", soap("groupDeleteService", "doDeleteGroupService", "wsGroup")[0]);
		// After the delete, querying the same group answers -1.
		assertEquals("-1", soap("groupQueryService", "doQueryGroupService", "wsGroup")[0]);
	}

	/** A group with a sub-group is not deleted, so the sub-group keeps its parent. */
	@Test
	public void groupWithSubGroupIsNotDeleted() throws Exception {
		soap("groupAddService", "doAddGroupServiceDefault", "groupName=wsParent&displayName=P&parentGroupName=EveryOne");
		soap("groupAddService", "doAddGroupServiceDefault", "groupName=wsChild&displayName=C&parentGroupName=wsParent");
		String[] refused = soap("groupDeleteService", "doDeleteGroupService", "wsParent");
		// The refusal comes as code -2, with the description naming the sub-group as the cause.
		assertTrue(refused[1], refused[0].equals("-2") && refused[1].contains("下有子组织"));
		assertEquals("0", soap("groupQueryService", "doQueryGroupService", "wsParent")[0]);
	}

	/**
	 * Builds a fresh Call bound to the shared engine for each invocation; REMOTE_SERVICE selects
	 * the deployed service, and the operation's QName uses the service name as its namespace.
	 * Copying the Object[] answer into a String[] throws ArrayStoreException if any element is not
	 * a String.
	 */
	private static String[] soap(String service, String operation, Object... args) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTransport(new LocalTransport(engine));
		call.setProperty(LocalTransport.REMOTE_SERVICE, service);
		call.setOperationName(new QName(service, operation));
		Object[] answer = (Object[]) call.invoke(args);
		return Arrays.asList(answer).toArray(new String[0]);
	}
}
