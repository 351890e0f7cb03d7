package com.calbedor.idm.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.session.SSOSessionManager;

/**
 * Two nodes of one cluster in this JVM: node A is a server started here, node B a second server in a class loader of its own
 * (its own static registries and in-memory database, its socket server off). An unlicensed server starts no cluster bus, so
 * each node's cluster part is started here directly and set as its context's cluster. A session logged in on A before B joins reaches B by the join's sync; one logged in after
 * reaches B by the session messages; its logout on B ends it on A.
 */
public class ClusterSessionReplicationTest {

	@Test
	public void sessionsReplicateBetweenTwoNodes() throws Exception {
		String webInfA = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		String webInfB = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer a = new IdentityServer();
		a.startServer(webInfA);
		Object b = null;
		ClassLoader loaderB = nodeLoader(webInfB);
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			IDSContext ctxA = a.getModelService();
			startCluster(ctxA);
			SSOSessionManager smA = ctxA.getSSOSessionManager();
			// Logged in while B does not exist yet, so it can reach B only by the sync when B
			// joins.
			String before = login(ctxA);

			// B starts with its own loader as context loader, so lookups through it find B's
			// classes and B's trsids.properties; restored below and again in finally.
			Thread.currentThread().setContextClassLoader(loaderB);
			b = loaderB.loadClass(IdentityServer.class.getName()).newInstance();
			call(b, "startServer", webInfB);
			Object ctxB = call(b, "getModelService");
			startCluster(ctxB);
			Thread.currentThread().setContextClassLoader(old);
			Object smB = call(ctxB, "getSSOSessionManager");
			// smB's class comes from B's loader and cannot be cast to this test's
			// SSOSessionManager, hence the reflective calls.
			assertTrue(awaitLogined(smB, before, true));

			String after = login(ctxA);
			assertTrue(awaitLogined(smB, after, true));
			assertEquals(Boolean.TRUE, call(smB, "logout", after));
			// The logout done on B must end the session on A too, while the earlier session stays
			// logged in.
			assertTrue(awaitLogined(smA, after, false));
			assertTrue(smA.isLoginedSession(before));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
			if (b != null)
				call(b, "shutdownServer");
			a.shutdownServer();
			new File(webInfA).delete();
			// The file written by nodeLoader goes first, because delete() removes only an empty
			// directory.
			new File(webInfB, "trsids.properties").delete();
			new File(webInfB).delete();
		}
	}

	/** Starts a JGroupSSOCluster of the node's own classes on its context and makes it the cluster its context sends on. */
	private static void startCluster(Object idsCtx) throws Exception {
		// Loaded through the context's own loader, so B gets B's JGroupSSOCluster and start's
		// parameter type is B's context class.
		Object cluster = idsCtx.getClass().getClassLoader().loadClass(JGroupSSOCluster.class.getName()).newInstance();
		cluster.getClass().getMethod("start", idsCtx.getClass()).invoke(cluster, idsCtx);
		// The context sends on clusterContext's cluster field, which is set by reflection since
		// neither is reachable from here.
		Field context = idsCtx.getClass().getDeclaredField("clusterContext");
		context.setAccessible(true);
		Field field = context.getType().getDeclaredField("cluster");
		field.setAccessible(true);
		field.set(context.get(idsCtx), cluster);
	}

	private static String login(IDSContext ctx) throws Exception {
		String ssoId = ctx.generateSessionId();
		ctx.getSSOSessionManager().createNew(ssoId, "127.0.0.1");
		assertTrue(ctx.getLoginController().login(new SimpleAuthnRequest("admin", "ChangeMe-1", null, "ids", "127.0.0.1"), ssoId, null));
		return ssoId;
	}

	/** Waits up to 20 s for the node's session manager to hold the session logged in (or not). */
	private static boolean awaitLogined(Object sessionManager, String ssoId, boolean logined) throws Exception {
		// Polls every 100 ms; a timeout returns false rather than failing, leaving the assertion
		// to the caller.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (Boolean.valueOf(logined).equals(call(sessionManager, "isLoginedSession", ssoId)))
				return true;
		return false;
	}

	/**
	 * Node B's class loader: the test class path below this JVM's platform classes, with a configuration first that is the
	 * test configuration with the agents' socket server off (node A holds its port).
	 */
	private static ClassLoader nodeLoader(String dir) throws Exception {
		Properties config = new Properties();
		InputStream in = ClusterSessionReplicationTest.class.getResourceAsStream("/trsids.properties");
		config.load(in);
		in.close();
		config.setProperty("backPort", "0");
		FileOutputStream out = new FileOutputStream(new File(dir, "trsids.properties"));
		config.store(out, null);
		out.close();
		List<URL> urls = new ArrayList<URL>();
		// The directory comes first, so its trsids.properties is found before the one on the test
		// class path.
		urls.add(new File(dir).toURI().toURL());
		// Under Surefire the test class path is in surefire.test.class.path; otherwise
		// java.class.path is used.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// Its parent is the system loader's parent, so B shares no application class with this
		// test and keeps statics of its own.
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
	}

	/** Calls node B's public method of that name (the objects' classes are B's, not this test's). */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// Only zero arguments or a first String argument are matched; the first public method
		// fitting name and count is taken.
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length
					&& (args.length == 0 || m.getParameterTypes()[0] == String.class)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
