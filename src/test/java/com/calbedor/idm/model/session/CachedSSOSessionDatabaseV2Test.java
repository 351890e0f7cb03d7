/*
 * Runs one session round trip for each NoSQL client wrapper, each against a server started in this
 * JVM: a jmemcached daemon on a free port, in text or binary mode, or an in-memory redis. All
 * three tests share one IdentityServer held in static fields, which is started once before them
 * and shut down after them. Each round trip rewrites the global keys for the wrapper class and the
 * server list, then builds a fresh CachedSSOSessionDatabaseV2 on them. A second user, ses2, is
 * added only when it doesn't exist yet.
 */
package com.calbedor.idm.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.GwhalinMemcachedClientWrapper;
import com.calbedor.idm.model.nosql.JedisWrapper;
import com.calbedor.idm.model.nosql.SpyMemcachedClientWrapper;
import com.github.fppt.jedismock.RedisServer;
import com.thimbleware.jmemcached.CacheImpl;
import com.thimbleware.jmemcached.LocalCacheElement;
import com.thimbleware.jmemcached.MemCacheDaemon;
import com.thimbleware.jmemcached.storage.hash.ConcurrentLinkedHashMap;

/**
 * The NoSQL session database (sys.sso.ssosession.database_nosql_cached) with each cache wrapper against an in-process
 * memcached (text protocol for the Whalin client, binary for spymemcached) or redis: with the default local cacher,
 * which keeps nothing, a guest session, its login and a co-application session are read back from the cache, and a
 * logout removes them.
 */
public class CachedSSOSessionDatabaseV2Test {
	private static String webInf;
	private static IdentityServer server;
	/**
	 * Set once in start and read by every round trip, so all tests see the same server and its
	 * configuration.
	 */
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		server = new IdentityServer();
		server.startServer(webInf);
		ctx = server.getModelService();
		if (ctx.getUserManager().findByName("ses2") == null) { // the database outlives the server in this JVM
			User user = new User();
			user.setUserName("ses2");
			user.setPasswd("Secret-s2");
			user.setActived(true);
			ctx.getUserManager().addUser(user, "EveryOne");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.shutdownServer();
		new File(webInf).delete();
	}

	@Test
	public void whalinMemcachedClient() throws Exception {
		memcachedRoundTrip(GwhalinMemcachedClientWrapper.class.getName(), false);
	}

	@Test
	public void spyMemcachedClient() throws Exception {
		memcachedRoundTrip(SpyMemcachedClientWrapper.class.getName(), true);
	}

	@Test
	public void jedis() throws Exception {
		// Port 0 lets redis bind any free port, and getBindPort reports the chosen one for the
		// host:port list.
		RedisServer redis = RedisServer.newRedisServer(0).start();
		try {
			roundTrip(JedisWrapper.class.getName(), "localhost:" + redis.getBindPort());
		} finally {
			redis.stop();
		}
	}

	private static void memcachedRoundTrip(String wrapperClass, boolean binary) throws Exception {
		int port = freePort();
		MemCacheDaemon<LocalCacheElement> memcached = new MemCacheDaemon<LocalCacheElement>();
		// A FIFO-evicting map bounded to 1000 items and 1024 * 1024 bytes, far more than the few
		// session entries written here.
		memcached.setCache(new CacheImpl(ConcurrentLinkedHashMap.<com.thimbleware.jmemcached.Key, LocalCacheElement>create(
				ConcurrentLinkedHashMap.EvictionPolicy.FIFO, 1000, 1024 * 1024)));
		// The caller's flag picks the protocol: true for spymemcached, false for the Whalin
		// client.
		memcached.setBinary(binary);
		memcached.setAddr(new InetSocketAddress("localhost", port));
		memcached.start();
		try {
			roundTrip(wrapperClass, "localhost:" + port);
		} finally {
			memcached.stop();
		}
	}

	private static void roundTrip(String wrapperClass, String servers) throws Exception {
		ctx.getGlobalConfigMgr().updateConfig("sys.nosql_client_wrapper_class", wrapperClass);
		ctx.getGlobalConfigMgr().updateConfig("sys.sso.ssosession.nosql_servers", servers);
		// Built only after both config updates, so it is created with the wrapper and servers just
		// set. setDbAccessor and start come before any session call.
		CachedSSOSessionDatabaseV2 db = new CachedSSOSessionDatabaseV2(ctx);
		db.setDbAccessor(ctx.getDbAccessor());
		db.start();
		try {
			String id = ctx.generateSessionId();
			db.createNew(id, "127.0.0.1");
			assertEquals("127.0.0.1", db.getGuestSession(id).getClientIP());

			assertTrue(db.login(id, "admin", null, ctx.getUserManager().findByName("admin"), "127.0.0.1", 0));
			assertTrue(db.coLogin(id, "demoApp", "co1", "admin"));
			assertEquals("admin", db.getLoginedSession(id).getLoginUserName());
			// After login, the guest lookup for the same id returns null, while getLoginedSession
			// finds it.
			assertNull(db.getGuestSession(id));
			// The pair (demoApp, co1) that coLogin attached resolves back to the first session's
			// id.
			assertEquals(id, db.getSession("demoApp", "co1").getId());
			assertTrue(db.isUserLogin("admin"));
			String id2 = ctx.generateSessionId(); // another user logging in on admin's second session leaves admin logged in
			assertTrue(db.login(id2, "admin", null, ctx.getUserManager().findByName("admin"), "127.0.0.1", 0));
			// ses2 now logs in on id2 over admin, yet admin must still count as logged in through
			// the first session id.
			assertTrue(db.login(id2, "ses2", null, ctx.getUserManager().findByName("ses2"), "127.0.0.1", 0));
			assertTrue(db.isUserLogin("admin"));
			assertTrue(db.isUserLogin("ses2"));

			// Logging out the first session also drops its co-application pair, so both lookups
			// return null.
			assertTrue(db.logout(id));
			assertNull(db.getSession(id));
			assertNull(db.getSession("demoApp", "co1"));
		} finally {
			db.stop();
		}
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for any free port, and the socket is closed in finally so the daemon
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
