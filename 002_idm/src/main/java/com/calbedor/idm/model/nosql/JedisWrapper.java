/*
 * Keeps key/value strings in Redis, split across several servers through one sharded Jedis
 * connection pool, for a wrapper lifecycle of start, stop and reload. start reads the server list
 * and the two session timeouts from global config and builds the pool, and stop destroys it. set,
 * get and remove each borrow a connection from the pool and hand it back in a finally block. A
 * broken connection is first marked broken and nulled, so it is not also returned as healthy.
 * Debug logging and a system property add read-back checks after each write.
 */
package com.calbedor.idm.model.nosql;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisWrapper extends AbstractNoSqlWrapper {

	private String noSqlServers;
	private static final Logger logger = Logger.getLogger(JedisWrapper.class);
	private IDSContext idsCtx;
	/**
	 * Static, so every instance shares one pool; stop or reload on any instance clears it for all.
	 * set, get and remove need it to be non-null, which only a successful start ensures.
	 */
	private static ShardedJedisPool pool;
	/**
	 * Overwritten by start with the configured value in milliseconds.
	 */
	private int loginedSessionInactiveInterval = 43200;
	private int anonymousSessionInactiveInterval = 1800;

	@Override
	public void start(IDSContext idsCtx) {

		this.idsCtx = idsCtx;
		// Both intervals are read before the pool is built and are kept even if the server list is
		// empty.
		loginedSessionInactiveInterval = getLoginedSessionInactiveInterval();
		anonymousSessionInactiveInterval = getAnonymousSessionInactiveInterval();

		// space separated list of host:port entries
		noSqlServers = getNoSqlServers();
		if (StringHelper.isEmpty(noSqlServers)) {
			idsCtx.getLogManager().log(
					"init redis client failed with noSqlServers["
							+ noSqlServers + "]", "SYSTEM",
					(byte) 4, null, null, 0,
					"ids", null, "");
			logger.error("init redis client failed with noSqlServers["
					+ noSqlServers + "]");
			// Returning here leaves no new pool; after stop or reload the static pool stays null.
			return;
		}
		// For example, "cache1:6380 cache2:6379" gives two entries and so two shards.
		String[] noSqlServersArray = StringHelper.split(noSqlServers, " ");
		List<JedisShardInfo> shards = getShardsByNoSqlServers(idsCtx,
				noSqlServersArray);
		try {
			// A failure here is caught below and only logged, so start never throws to its caller.
			pool = new ShardedJedisPool(new JedisPoolConfig(), shards);
			idsCtx.getLogManager().log(
					"init and start redis client pool[" + pool
							+ "] successfully with shards[" + shards
							+ "] by noSqlServers[" + noSqlServers
							+ "], loginedSessionInactiveInterval["
							+ loginedSessionInactiveInterval
							+ "], anonymousSessionInactiveInterval["
							+ anonymousSessionInactiveInterval + "]",
					"SYSTEM", (byte) 4, null,
					null, 0, "ids", null,
					LogUtil.getCaller());
			logger.info("init and start redis client pool[" + pool
					+ "] successfully with shards[" + shards
					+ "] by  noSqlServers[" + noSqlServers + "], idsCtx["
					+ idsCtx + "] successfully with loginedSessionInactiveInterval["
					+ loginedSessionInactiveInterval + "]"
					+ ", anonymousSessionInactiveInterval["
					+ anonymousSessionInactiveInterval + "]!");
		} catch (Throwable e) {
			idsCtx.getLogManager().log(
					"init and start redis client pool[" + pool
							+ "] failed with shards[" + shards
							+ "] by noSqlServers[" + noSqlServers + "]",
					"SYSTEM", (byte) 4, null,
					null, 0, "ids", null, e.getMessage());

			logger.error("init redis client pool[" + pool
					+ "] failed with shards[" + shards + "] noSqlServers["
					+ noSqlServers + "]", e);
		}
	}

	private List<JedisShardInfo> getShardsByNoSqlServers(IDSContext idsCtx,
			String[] noSqlServersArray) {
		// An empty shard list reaches the pool constructor, and any failure there is caught in
		// start.
		if (noSqlServersArray == null || noSqlServersArray.length == 0) {
			logger.error("get noSqlServersArray["
					+ noSqlServersArray + "] is empty!");
			return new ArrayList<JedisShardInfo>();
		}
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (String hostPort : noSqlServersArray) {
			// Blank entries, such as from repeated spaces, are skipped rather than failing the
			// whole list.
			if (StringHelper.isEmpty(hostPort)) {
				logger.error("init redis client failed with noSqlServers["
						+ noSqlServers + "], hostPort[" + hostPort + "]");
				continue;
			}
			String[] hostPortArray = StringHelper.split(hostPort, ":");
			// Exactly one colon is required, so "host" or "host:1:2" is skipped and logged.
			if (hostPortArray == null || hostPortArray.length != 2) {
				logger.error("init redis client failed with noSqlServers["
						+ noSqlServers + "], serverPortArray[" + hostPortArray
						+ "]");
				continue;
			}
			JedisShardInfo si = new JedisShardInfo(hostPortArray[0],
					StringHelper.parseInt(hostPortArray[1], 6379));
			shards.add(si);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get shards[" + shards + "] by noSqlServersArray["
					+ noSqlServersArray + "]");
		}
		return shards;
	}

	/**
	 * Reads the configured servers as a space separated list of host:port
	 * entries.
	 * 
	 * @return the trimmed server list, or the empty value as configured
	 */
	private String getNoSqlServers() {
		String noSqlServers = idsCtx.getGlobalConfigMgr().getConfigValue(
				"sys.sso.ssosession.nosql_servers");
		if (StringHelper.isEmpty(noSqlServers)) {
			logger
					.error("get system config noSqlServers["
							+ noSqlServers + "] is empty!");
			// The empty value is returned untrimmed; start checks it again with isEmpty before
			// splitting.
			return noSqlServers;
		}
		logger.info("get system config NoSqlServers[" + noSqlServers + "]!");
		return noSqlServers.trim();
	}

	@Override
	public void stop() {
		// Nothing is destroyed if start never built a pool.
		if (pool != null) {
			pool.destroy();
		}
		// Nulled even when already null, so a later start always builds a fresh pool.
		pool = null;
		logger.info("stop jedis client wrapper successfully!");
	}

	@Override
	public void set(String keyPrefix, String key, int ttl, Object obj) {
		ShardedJedis jedis = pool.getResource();
		String result = "";
		long resultTTL = -1;
		try {
			// The value is stored as obj.toString(), so get returns a String and not the original
			// object.
			result = jedis.set(buildKey(keyPrefix, key), obj.toString());
			// ttl is in milliseconds and the integer division turns it into seconds, for example
			// 1800000 becomes 1800, while any ttl below 1000 becomes 0.
			long expireTimeResult = jedis.expire(buildKey(keyPrefix, key), ttl
					/ 1000);
			if (logger.isDebugEnabled()) {
				// This extra TTL round trip to Redis is made only when debug logging is on.
				resultTTL=jedis.ttl(buildKey(keyPrefix, key));
				logger.debug("get resultTTL["+resultTTL+"] by expireTimeResult["+expireTimeResult+"], key["
						+ key + "], keyPrefix[" + keyPrefix + "],"
						+ " ttl[" + ttl + "]");

			}
			// Runs while this connection is still held, so the read-back borrows a second
			// connection from the pool.
			getDirectlyByDebug(keyPrefix, key, ttl, obj);
		} catch (JedisConnectionException e) {
			// The returned null makes returnJedis in the finally block skip this connection, which
			// has already gone back as broken.
			jedis = returnBrokenJedis(jedis, e);
		} finally {
			returnJedis(jedis);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("cache object[" + obj + "], result[" + result
					+ "], resultTTL["+resultTTL+"], by ttl[" + ttl + "], key[" + key + "],"
					+ " jedis[" + jedis + "]");
		}

	}

	@Override
	public Object get(String keyPrefix, String key) {
		ShardedJedis jedis = pool.getResource();
		// Stays "" when the connection fails, while a missing key gives null from Jedis, so
		// callers can tell the two apart.
		String result = "";
		try {
			result = jedis.get(buildKey(keyPrefix, key));
			// rebuildKey true makes the shard lookup use the same prefixed key as the read above.
			getShardInfoDirectly(keyPrefix, key, jedis, true);
		} catch (JedisConnectionException e) {
			jedis = returnBrokenJedis(jedis, e);
		} finally {
			returnJedis(jedis);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get cache data result[" + result + "] by key[" + key
					+ "], keyPrefix[" + keyPrefix + "], jedis[" + jedis + "]");

		}
		return result;
	}

	@Override
	public Object remove(String keyPrefix, String key) {
		ShardedJedis jedis = pool.getResource();
		long delResult=-1;
		try {
			// delResult stays -1 on a connection failure; otherwise it is the count Redis reports
			// deleted, 0 when the key was absent.
			delResult=jedis.del(buildKey(keyPrefix, key));
			
		} catch (JedisConnectionException e) {
			jedis = returnBrokenJedis(jedis, e);
		} finally {
			returnJedis(jedis);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get delResult["
					+ delResult + "] by key[" + key
					+ "], keyPrefix[" + keyPrefix + "], jedis[" + jedis + "]");
		}
		return delResult;

	}

	private void getDirectlyByDebug(String keyPrefix, String key, int ttl,
			Object obj) {
		String noSqlDebug = System
				.getProperty("com.calbedor.idm.model.nosql.debug");
		// The read-back only runs when the JVM property is set to a value
		// StringHelper.parseBoolean accepts as true.
		if (StringHelper.parseBoolean(noSqlDebug)) {
			// Uses the single-key get, which does no prefixing, so the already built key is passed
			// in.
			Object objValue = get(buildKey(keyPrefix, key));
			if (objValue == null) {
				logger
						.error("get cached data[" + objValue + "] is null by key["
								+ key + "], keyPrefix[" + keyPrefix + "],"
								+ " object[" + obj + "], ttl[" + ttl
								+ "], which was set just now!");
			}
			if (objValue != null && logger.isDebugEnabled()) {
				logger.debug("get cached data[" + objValue + "] by key[" + key
						+ "], keyPrefix[" + keyPrefix + "]," + " object[" + obj
						+ "], ttl[" + ttl + "]," + " which was set just now!");
			}
		}
	}

	private void getShardInfoDirectly(String keyPrefix, String key,
			ShardedJedis jedis, boolean rebuildKey) {
		// The raw key is used only with an empty prefix and rebuildKey false, as from get(String);
		// otherwise the key is built the same way the write built it.
		String actualKey = StringHelper.isEmpty(keyPrefix) && !rebuildKey ? key
				: buildKey(keyPrefix, key);
		if (logger.isDebugEnabled()) {
			JedisShardInfo si = jedis.getShardInfo(actualKey);
			long expiredTTL=jedis.ttl(actualKey);
			logger.debug("get JedisShardInfo[" + si + "], expiredTTL["+expiredTTL+"] by key[" + key
					+ "], keyPrefix[" + keyPrefix + "], jedis[" + jedis + "]");
			if (si != null) {
				logger.debug("name[" + si.getName() + "], timeout["
						+ si.getTimeout() + "], passwd["
						+ (si.getPassword() != null ? "******" : null)
						+ "]");
			}
		}
	}

	private void returnJedis(ShardedJedis jedis) {
		if (jedis != null) {
			pool.returnResource(jedis);
		}
	}

	private ShardedJedis returnBrokenJedis(ShardedJedis jedis,
			JedisConnectionException e) {
		if (jedis != null) {
			pool.returnBrokenResource(jedis);
			// The caller must assign the returned null back to its variable for the finally block
			// to skip it.
			jedis = null;
		}
		logger.error("run error and return Broken Resource jedis[" + jedis
				+ "]", e);
		return jedis;
	}

	@Override
	public int getAnonymousSessionInactiveInterval() {
		int anonymousSessionInactiveInterval = idsCtx.getGlobalConfigMgr()
				.getConfigValueAsInt("sys.ssoSession.guest.timeoutInterval", 30)
				* 60 * 1000;
		if (logger.isDebugEnabled()) {
			logger.debug("get anonymousSessionInactiveInterval["
					+ anonymousSessionInactiveInterval + "]");
		}
		return anonymousSessionInactiveInterval;
	}

	@Override
	public int getLoginedSessionInactiveInterval() {
		int loginedSessionInactiveInterval = idsCtx.getGlobalConfigMgr()
				.getConfigValueAsInt("sys.ssoSession.logined.timeoutInterval",
						720)
				* 60 * 1000;
		if (logger.isDebugEnabled()) {
			logger.debug("get loginedSessionInactiveInterval["
					+ loginedSessionInactiveInterval + "]");
		}
		return loginedSessionInactiveInterval;
	}

	@Override
	public List getAvailableServers() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public void reload() {
		// stop runs first, so the pool shown in the log lines below is always null.
		stop();
		idsCtx.getLogManager().log(
				"reload redis clientWrapper with noSqlServers["
						+ noSqlServers + "]", "SYSTEM",
				(byte) 4, null, null, 0, "ids",
				null,
				"reload redis clientWrapper with noSqlServers["
						+ noSqlServers + "], pool[" + pool
						+ "], successfully with loginedSessionInactiveInterval["
						+ loginedSessionInactiveInterval + "]"
						+ ", anonymousSessionInactiveInterval["
						+ anonymousSessionInactiveInterval + "]!");

		logger.info("reload redis clientWrapper with pool[" + pool
				+ "], noSqlServers[" + noSqlServers + "]," + " idsCtx["
				+ idsCtx + "] with loginedSessionInactiveInterval["
				+ loginedSessionInactiveInterval + "]"
				+ ", anonymousSessionInactiveInterval["
				+ anonymousSessionInactiveInterval + "]!");
		// start reads the server list and timeouts from config again, so changed values take
		// effect here.
		start(idsCtx);
	}

	@Override
	public List<String> listAllCachedKeys() {
		return null;
	}

	@Override
	public Object get(String key) {
		ShardedJedis jedis = pool.getResource();
		String result = "";
		try {
			// The key is used exactly as given, with no prefix built around it.
			result = jedis.get(key);
			getShardInfoDirectly("", key, jedis, false);
		} catch (JedisConnectionException e) {
			jedis = returnBrokenJedis(jedis, e);
		} finally {
			returnJedis(jedis);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get cache data result[" + result + "] by key[" + key
					+ "], jedis[" + jedis + "]");

		}
		return result;
	}

}
