/*
 * Starts one IdentityServer for all tests and checks each user synchronizer transport against an
 * endpoint opened in this JVM on loopback. The endpoints are an HttpServer, an in-memory H2 table,
 * an UnboundID directory and a non-persistent ActiveMQ broker, and a last test checks group
 * notifications to an agent's co-application. Each test registers a co-application with a started
 * UserSynchronizer through configure, then adds users through the user service. Results are polled
 * from the job manager with awaitJob, because jobs finish after the add returns. Every test uses
 * its own user and co-application names, since all of them share the server and its data.
 */
package com.calbedor.idm.model.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.WebHarness;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSynchronizedJob;
import com.calbedor.idm.data.bo.UserSynchronizer;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.agentop.APIAgentOperator;
import com.calbedor.idm.model.sync.impl.BaseSynchronizeServer;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.JSONUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * A user added in IDS reaches a co-application through its configured synchronizer, each transport against a
 * replacement started here on loopback: an HTTP listener, an H2 table, an in-memory directory, an embedded broker.
 */
public class SynchronizerTransportsTest {

	private static IdentityServer server;
	private static IDSContext ctx;
	/**
	 * The three statics are set once by start and shared by every test, and stop releases them
	 * after the last one.
	 */
	private static String webInf;

	@BeforeClass
	public static void start() throws Exception {
		webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		server = new IdentityServer();
		server.startServer(webInf);
		ctx = server.getModelService();
	}

	@AfterClass
	public static void stop() {
		server.shutdownServer();
		new File(webInf).delete();
	}

	/** The co-application answers its result in a header named in its own case; "false" leaves the job failed. */
	@Test
	public void httpCoAppReceivesUserAndRefusalFailsJob() throws Exception {
		final List<String> bodies = new ArrayList<String>();
		// Port 0 picks a free port, which getAddress reports when the insert URL is built.
		HttpServer coApp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		coApp.createContext("/sync", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = read(exchange.getRequestBody());
				bodies.add(body);
				// The result is chosen by body content, so one listener answers all three users
				// and refuses only the pair userName=httpRefused.
				exchange.getResponseHeaders().add("Action_result", body.contains("userName=httpRefused") ? "false" : "true");
				// A length of -1 sends no response body, so the outcome travels in the header
				// alone.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		coApp.start();
		try {
			configure("httpApp", "com.calbedor.idm.model.sync.synchronizer.HTTPSynchronizer",
					"insert:http://localhost:" + coApp.getAddress().getPort() + "/sync");
			addUser("httpUser");
			addUser("httpRefused");
			User nick = new User("httpNick", "Passw0rd-1");
			// A nick name holding & and = checks that field values are URL-encoded: a raw value
			// would split into extra pairs of the form body.
			nick.setNickName("R&D=1");
			ctx.getServiceContext().getUserService().addUser(UserCreator.createNewAdminUser(),
					CustomFieldOperationType.OPERATION_TYPE_API_WRITE, nick, null, null);
			// A refused job stays in the manager with status fail, so awaitJob returns it.
			// Successful jobs are awaited with a null status, meaning they have been removed.
			SynchronizedJob refused = awaitJob("httpRefused", "httpApp", "fail");
			assertTrue(refused.getReason(), refused.getReason().contains("应用端返回同步失败的信息"));
			awaitJob("httpUser", "httpApp", null);
			// The trailing & makes userName=httpUser match only as a whole pair.
			assertTrue(bodies.toString(), bodies.toString().contains("userName=httpUser&"));
			awaitJob("httpNick", "httpApp", null);
			List<String> nickNames = new ArrayList<String>();
			// Splits each recorded body into pairs and URL-decodes every nickName value, so that
			// R&D=1 can be compared as it was set.
			for (String body : bodies)
				for (String pair : body.split("&"))
					if (pair.startsWith("nickName="))
						nickNames.add(URLDecoder.decode(pair.substring("nickName=".length()), "UTF-8"));
			assertTrue(bodies.toString(), nickNames.contains("R&D=1"));
			// Status detail of the httpApp wrapper: exactly one failure, the refused user, counted
			// as the string "1".
			Map<?, ?> status = (Map<?, ?>) BaseSynchronizeServer.findSynchronizerManagerBySynchronizer(UserSynchronizer.class)
					.getSynchronizerWrapper("httpApp").getStatusDetail();
			assertEquals(status.toString(), "1", status.get("failSynchronizedCount"));
		} finally {
			coApp.stop(0);
		}
	}

	@Test
	public void jdbcCoAppTableReceivesUser() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// synchronizer's own connections see the table created here.
		String url = "jdbc:h2:mem:coapp;DB_CLOSE_DELAY=-1";
		Connection db = DriverManager.getConnection(url, "sa", "sa");
		try {
			db.createStatement().execute("create table COAPP_USER (USER_NAME varchar(50) primary key)");
			// Tab-separated key:value pairs. The insert statement carries ${userName} for each
			// synchronized user.
			configure("jdbcApp", "com.calbedor.idm.model.sync.synchronizer.JDBCSynchronizer", "jdbcDriver:org.h2.Driver\tjdbcUrl:"
					+ url + "\tuserName:sa\tpassword:sa\tinsert:insert into COAPP_USER (USER_NAME) values (${userName})");
			addUser("jdbcUser");
			awaitJob("jdbcUser", "jdbcApp", null);
			// Read back through the test's own connection to the same named in-memory database.
			ResultSet rs = db.createStatement().executeQuery("select USER_NAME from COAPP_USER");
			assertTrue(rs.next());
			assertEquals("jdbcUser", rs.getString(1));
		} finally {
			db.close();
		}
	}

	@Test
	public void ldapCoAppDirectoryReceivesUserAndItsUpdate() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=coapp");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// Port 0 picks a free loopback port, which getListenPort reports for the URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// The base entry and ou=users must exist before an entry can be added under baseDN
		// ou=users,o=coapp.
		directory.add("dn: o=coapp", "objectClass: top", "objectClass: organization", "o: coapp");
		directory.add("dn: ou=users,o=coapp", "objectClass: top", "objectClass: organizationalUnit", "ou: users");
		directory.startListening();
		try {
			// objectClasses is separated by semicolons, and attributeNames maps each LDAP
			// attribute to a ${field} of the user, so mail follows the user's email.
			configure("ldapApp", "com.calbedor.idm.model.sync.synchronizer.LDAPSynchronizer", "provider:com.sun.jndi.ldap.LdapCtxFactory\turl:ldap://localhost:"
					+ directory.getListenPort() + "\tuserName:cn=Directory Manager\tpassword:secret\tobjectClasses:top;person;organizationalPerson;inetOrgPerson"
					+ "\tmainObjectClass:inetOrgPerson\tattributeNames:uid=${userName};cn=${userName};sn=${userName};mail=${email}\tbaseDN:ou=users,o=coapp");
			addUser("ldapUser");
			awaitJob("ldapUser", "ldapApp", null);
			// The entry's DN is built from uid under baseDN, with cn filled from the user name.
			assertEquals("ldapUser", directory.getEntry("uid=ldapUser,ou=users,o=coapp").getAttributeValue("cn"));
			User user = ctx.getServiceContext().getUserService().findByName("ldapUser", null);
			// Grants ldapUser scope on ldapApp by its id before the email change, which the
			// assertions then expect to reach the directory.
			ctx.getAccessCtrl().getAuthorityScopeService().enlargeUserAccess("ldapUser", null,
					ctx.getCoAppManager().findCoAppByName("ldapApp").getCoAppId(), "SYSTEM");
			user.setEmail("ldapUser@coapp.test");
			ctx.getServiceContext().getUserService().updateUser(user);
			// A second job for the same user and co-application; its removal means the update has
			// been applied.
			awaitJob("ldapUser", "ldapApp", null);
			assertEquals("ldapUser@coapp.test", directory.getEntry("uid=ldapUser,ou=users,o=coapp").getAttributeValue("mail"));
		} finally {
			directory.shutDown(true);
		}
	}

	/** A user added goes out as a message; a message from another system creates a user and its result is answered. */
	@Test
	public void jmsQueueReceivesUserAndMessageCreatesUser() throws Exception {
		BrokerService broker = new BrokerService();
		// The broker keeps no store on disk and registers no JMX beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// A port-0 connector; its bound port builds the tcp URL used by the test client and by the
		// synchronizer's JNDI settings.
		String url = "tcp://localhost:" + broker.addConnector("tcp://localhost:0").getServer().getSocketAddress().getPort();
		broker.start();
		javax.jms.Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Each setting is tab-prefixed, so it can be appended directly after the other
			// configuration pairs.
			String jndi = "\tjmsFactory:ConnectionFactory\tjmsClassName:org.apache.activemq.jndi.ActiveMQInitialContextFactory\tjmsUrl:" + url;
			configure("jmsApp", "com.calbedor.idm.model.sync.synchronizer.JMSSynchronizer", "jmsName:idsUsers\tjmsDestiType:queue"
					+ "\tjmsType:com.calbedor.idm.model.sync.impl.JsonProtocolBodyHandler" + jndi);
			addUser("jmsUser");
			// Waits up to 10 seconds for the outbound message. If it doesn't arrive, the assertion
			// text shows the job as it then stands.
			TextMessage sent = (TextMessage) session.createConsumer(session.createQueue("idsUsers")).receive(10000);
			assertNotNull(String.valueOf(findJob("jmsUser", "jmsApp")), sent);
			assertEquals("insertUser", JSONUtil.getValue(sent.getText(), "Command"));
			// The User field is itself JSON text, hence the nested getValue.
			assertEquals("jmsUser", JSONUtil.getValue(JSONUtil.getValue(sent.getText(), "User"), "userName"));

			// Opens the inbound receiver on queue idsIn of the same broker. Results go to
			// idsResults, and messages are taken as coming from srcApp.
			ctx.updateConfig("sys.synchronize.by.jms.receiver.open", "true");
			ctx.updateConfig("sys.synchronize.by.jms.receiver.url", url);
			ctx.updateConfig("sys.synchronize.by.jms.receiver.class", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			ctx.updateConfig("sys.synchronize.by.jms.receiver.factory", "ConnectionFactory");
			ctx.updateConfig("sys.synchronize.by.jms.receiver.name", "idsIn");
			ctx.updateConfig("sys.synchronize.by.jms.result.name", "idsResults");
			ctx.updateConfig("sys.synchronize.by.jms.source.from.name", "srcApp");
			// The User value is a JSON document embedded as a string in the outer one, so its
			// quotes are escaped once for that string and once more for Java.
			session.createProducer(session.createQueue("idsIn")).send(session.createTextMessage("{\"ObjType\":\"User\","
					+ "\"Command\":\"insertUser\",\"TargetCoApp\":\"srcApp\",\"SynchronizeID\":\"7\","
					+ "\"User\":\"{\\\"userName\\\":\\\"jmsIn\\\",\\\"plainUserPwd\\\":\\\"Passw0rd-1\\\"}\"}"));
			// Waits up to 40 seconds for the receiver to create jmsIn and answer. The
			// SynchronizeID 7 must come back unchanged in the result.
			TextMessage result = (TextMessage) session.createConsumer(session.createQueue("idsResults")).receive(40000);
			assertNotNull(result);
			assertEquals(result.getText(), "TRUE", JSONUtil.getValue(result.getText(), "Result"));
			assertEquals("7", JSONUtil.getValue(result.getText(), "SynchronizeID"));
			assertNotNull(ctx.getUserManager().findByName("jmsIn", null));
		} finally {
			connection.close();
			broker.stop();
		}
	}

	/**
	 * An agent's co-application that configured group sync hears each group added, edited and deleted through v5, in that
	 * order, though it answers slowly enough for the changes to queue.
	 */
	@Test
	public void socketCoAppHearsGroupChanges() throws Exception {
		final List<String> heard = new ArrayList<String>();
		HttpServer coApp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		coApp.createContext("/notify", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				heard.add(exchange.getRequestHeaders().getFirst("trs-ids-cmd") + ":"
						+ Base64Util.decode(exchange.getRequestHeaders().getFirst("groupName")));
				try {
					// Each answer takes half a second, longer than the three API calls take to
					// send, so the later changes have to queue.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// A declared length of 4 bytes, exactly the body "true".
				exchange.sendResponseHeaders(200, 4);
				exchange.getResponseBody().write("true".getBytes());
				exchange.close();
			}
		});
		coApp.start();
		try {
			CoApp app = new CoApp();
			app.setCoAppName("groupApp");
			ctx.getUIService().addCoApp(app);
			// The packet's two values map in order to the appName and notifyUrl parameters named
			// when the operator is built.
			new APIAgentOperator(ctx, "configGroupSync", "appName", "notifyUrl").process(new RequestPacket(
					ProtocolConst.CMD_CONFIG_GROUP_SYNCHRONIZE, new String[] { "groupApp",
							"http://localhost:" + coApp.getAddress().getPort() + "/notify" }));
			WebHarness.api(ctx, "groupAdd", "groupId", "syncGroup", "groupDisplayName", "同步组");
			WebHarness.api(ctx, "groupEdit", "groupId", "syncGroup", "groupDisplayName", "改名组");
			WebHarness.api(ctx, "groupDelete", "groupName", "syncGroup");
			// Up to 100 polls, 100 ms apart, about 10 seconds. With three half-second answers, the
			// loop normally ends after roughly 1.5 seconds.
			for (int i = 0; i < 100 && heard.size() < 3; i++)
				Thread.sleep(100);
			// Compared as one string, so both order and count matter: add, edit and delete arrive
			// as addGroup, updGroup and delGroup.
			assertEquals("[addGroup:syncGroup, updGroup:syncGroup, delGroup:syncGroup]", heard.toString());
		} finally {
			coApp.stop(0);
		}
	}

	/** A co-application whose users are synchronized as the console configures it: a started user synchronizer. */
	private static void configure(String coAppName, String synchronizerName, String configuration) throws Exception {
		CoApp app = new CoApp();
		app.setCoAppName(coAppName);
		app.setAllowIPs("*");
		app.setUrl("http://localhost/" + coAppName);
		ctx.getUIService().addCoApp(app);
		UserSynchronizer synchronizer = new UserSynchronizer();
		synchronizer.setCoAppName(coAppName);
		synchronizer.setSynchronizerName(synchronizerName);
		synchronizer.setConfiguration(configuration);
		synchronizer.setStatus("started");
		// The synchronizer is added through the manager for UserSynchronizer, the same manager the
		// HTTP test later queries for status detail.
		BaseSynchronizeServer.findSynchronizerManagerBySynchronizer(UserSynchronizer.class).addNew(synchronizer);
	}

	private static void addUser(String userName) throws Exception {
		// Added as a new admin user with the API-write operation type, with no further arguments.
		ctx.getServiceContext().getUserService().addUser(UserCreator.createNewAdminUser(),
				CustomFieldOperationType.OPERATION_TYPE_API_WRITE, new User(userName, "Passw0rd-1"), null, null);
	}

	private static SynchronizedJob findJob(String userName, String coAppName) {
		// Looks up by user name and co-application name. It returns null once the job is gone,
		// which awaitJob relies on.
		return BaseSynchronizeServer.getSynchronizerManager(UserSynchronizedJob.class).getJobManager()
				.findJob(userName, coAppName);
	}

	/** Waits for the job to reach the status; a null status waits for it to be done and removed. */
	private static SynchronizedJob awaitJob(String userName, String coAppName, String status) throws InterruptedException {
		SynchronizedJob job = null;
		// At most 100 polls, 100 ms apart, about 10 seconds, before failing with the last job
		// seen.
		for (int i = 0; i < 100; i++) {
			job = findJob(userName, coAppName);
			// A null job matches only a null status. Otherwise the job's status must equal the one
			// asked for, such as fail for the refused HTTP user.
			if (job == null ? status == null : job.getStatus().equals(status))
				return job;
			Thread.sleep(100);
		}
		throw new AssertionError("job of " + userName + ": " + job);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Loops until read reports the end of the stream. The whole body is decoded as UTF-8 at
		// once, so multibyte characters split across reads stay intact.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
