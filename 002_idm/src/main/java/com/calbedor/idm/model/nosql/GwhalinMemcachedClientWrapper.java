/*
 * Keeps one memcached client and one socket pool in static fields, so every instance shares them,
 * and stores, reads and deletes cached objects through that client. start reads the server list
 * and session timeouts from the context's global configuration, then builds the pool and the
 * client. Each cache call first checks that the client exists; if it does not, the call logs and
 * returns early, with nothing stored and null returned. Keys go through the inherited buildKey,
 * except in the one-argument get. stop clears the client and shuts the pool down, reload runs stop
 * and then start with the stored context, and listAllCachedKeys walks the servers' slab statistics
 * to dump the raw stored keys.
 */
package com.calbedor.idm.model.nosql;

import com.whalin.MemCached.ErrorHandler;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * start must run before any method that reads configuration, because getNoSqlServers and both
 * interval getters dereference idsCtx.
 */
public class GwhalinMemcachedClientWrapper extends AbstractNoSqlWrapper
{
	/**
	 * Static, so all instances share one client. Null means never started, failed to start, or
	 * stopped; isInvalidClient tests exactly this.
	 */
	private static MemCachedClient client;
	/**
	 * Static pool obtained from SockIOPool.getInstance. stop shuts it down but leaves the field
	 * set, so getAvailableServers still reads it afterwards.
	 */
	private static SockIOPool pool;
	/**
	 * Server list copied from configuration in start: trimmed when present, left as read when
	 * empty. reload's log messages print it.
	 */
	private String noSqlServers;
	private static final Logger logger = Logger.getLogger(GwhalinMemcachedClientWrapper.class);
	/**
	 * The context given to start. Every configuration read needs it, and reload passes it back
	 * into start.
	 */
	private IDSContext idsCtx;
	/**
	 * The initial value counts 12 hours in seconds (43200), but start replaces it with the
	 * millisecond value from getLoginedSessionInactiveInterval. In this class it only feeds log
	 * messages.
	 */
	private int loginedSessionInactiveInterval = 12 * 60 * 60;
	/**
	 * Starts as 1800 (30 minutes in seconds) and is replaced in start by the millisecond value
	 * from getAnonymousSessionInactiveInterval. Here it is read only by log messages.
	 */
	private int anonymousSessionInactiveInterval = 30 * 60;
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.AbstractNoSqlWrapper#set(java.lang.String, java.lang.String, int, java.lang.Object)
	 */
	@Override
	public void set(String namespace, String key, int ttl, Object obj)
	{
		// Without a client the call logs and returns: nothing is cached and the caller gets no
		// exception.
		if(isInvalidClient())
		{
			logger.error(new StringBuilder(
		        "get memcached Client is null, can not cache by noSqlServers[")
		        .append(getNoSqlServers()).append("], so return directly!")
		        .toString());
			return;
		}

		// Both are declared before the try so the catch and the failure log below can print them,
		// even when building the date or the set throws.
		Date expiryDate = null;
		boolean result = false;
		
		//set数据到缓存服务时可能出现异常
		try
		{
			// Any Throwable from the date or the client is caught here. result then stays false,
			// so the failure branch below logs again and returns.
			expiryDate = buildExpiryDate(ttl);
			// The stored key is NAMESPACE plus namespace plus the MD5 of key. Only get(namespace,
			// key) and remove(namespace, key), called with the same namespace, address the same
			// entry.
			result = client.set(buildKey(namespace, key), obj, expiryDate);
		}
		catch(Throwable e)
		{
			logger.error(new StringBuilder(
		        "run error while cache data by key[").append(key)
		        .append("], object[").append(obj)
		        .append("], expiryDate[").append(expiryDate).append("]")
		        .toString(), e);
		}
		
		// Reached both when the client reports false and when an exception was caught. Either way
		// the method returns before the debug read-back.
		if (!result)
		{
			logger.error(new StringBuilder(
			        "cache result[").append(result)
			        .append("] is failure by key[").append(key)
			        .append("], keyPrefix[").append(namespace)
			        .append("], object[").append(obj)
			        .append("], expiryDate[").append(expiryDate)
			        .append("], please check memcached server status!")
			        .toString());
			return;
		}
		
		//调试时从memcached缓存服务中获取刚写入的key-value键值对实际值
		String noSqlDebug = System.getProperty("com.calbedor.idm.model.nosql.debug");
		// When the JVM system property parses as true, the entry is read back at once with the
		// same namespace and key. A null result is logged as an error.
		if (StringHelper.parseBoolean(noSqlDebug))
		{
			Object objValue = get(namespace, key);
			
			if(objValue==null)
			{
				logger.error(new StringBuilder(
	                "get cached data[").append(objValue).append("] is null by key[")
	                .append(key)
	                .append("], object[").append(obj)
	                .append("], ttl[").append(ttl)
	                .append("], expiryDate[").append(expiryDate)
	                .append("], which was set just now!").toString());
			}
			
			if (objValue != null && logger.isDebugEnabled())
			{
				logger.debug(new StringBuilder(
			        "get cached data[").append(objValue)
			        .append("] by key[").append(key)
			        .append("], object[").append(obj)
			        .append("], ttl[").append(ttl)
			        .append("], expiryDate[").append(expiryDate)
			        .append("], which was set just now!").toString());
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("cache obejct[").append(obj)
			        .append("] by key[").append(key)
			        .append("], keyPrefix[").append(namespace)
			        .append("], expiryDate[").append(expiryDate)
			        .append("], result[").append(result)
			        .append("]").toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.AbstractNoSqlWrapper#set(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public void set(String key, int ttl, Object obj)
    {
	    set("", key, ttl, obj);
    }
	
	
	/**
	 * ttl is added to the current time in milliseconds, so it must be given in milliseconds. For
	 * example, ttl 1,800,000 at time T gives expiry T + 1,800,000 ms, which is 30 minutes. Both
	 * interval getters below already return milliseconds.
	 */
	private Date buildExpiryDate(int ttl)
	{
		Date expiryDate = null;
		expiryDate = new Date(System.currentTimeMillis() + ttl);
		return expiryDate;
	}
	
	/**
	 * Tests only for a null client; a client whose servers are unreachable still counts as valid.
	 */
	private boolean isInvalidClient()
	{
		if (client == null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Hashes the key through buildKey exactly as the two-argument set does, so a value set with
	 * ("sess", "abc") is found only with ("sess", "abc"). Returns null when there is no client and
	 * also when the entry is missing or expired.
	 */
	@Override
	public Object get(String namespace, String key)
    {
		if(isInvalidClient())
		{
			logger.error(new StringBuilder("get memcached Client is null, can not get cached data from noSqlServers[")
	        .append(getNoSqlServers()).append("] by key[").append(key)
	        .append("], so return null directly!").toString());
			return null;
		}
		Object valueObj = client.get(buildKey(namespace, key));
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("get cache data obejct[")
	        .append(valueObj).append("] by key[").append(key)
	        .append("], keyPrefix[").append(namespace)
	        .append("]").toString());
		}
		return valueObj;
    }
	
	/**
	 * Sends key to the client unchanged, without buildKey, so it matches only keys given in their
	 * stored form, such as the ones listAllCachedKeys returns. A value written by set(key, ttl,
	 * obj) is stored under the hashed key instead.
	 */
	@Override
	public Object get(String key)
	{
		if(isInvalidClient())
		{
			logger.error(new StringBuilder("get memcached Client is null, can not get cached data from noSqlServers[")
	        .append(getNoSqlServers()).append("] by key[").append(key)
	        .append("], so return null directly!").toString());
			return null;
		}
		Object valueObj = client.get(key);
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("get cache data obejct[")
	        .append(valueObj).append("] by key[").append(key)
	        .append("]").toString());
		}
		return valueObj;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#remove(java.lang.String)
	 */
	@Override
	public Object remove(String key)
    {
	    return remove("", key);
    }

	/**
	 * Returns the delete result boxed as a Boolean (true when the client reports a deletion), or
	 * null when there is no client. Callers must tell null apart from false.
	 */
	@Override
	public Object remove(String namespace, String key)
	{
		if(isInvalidClient())
		{
			logger.error(new StringBuilder(
		        "get memcached Client is null, can not remove cached data from noSqlServers[")
		        .append(getNoSqlServers()).append("], so return null directly!").toString());
			return null;
		}

		boolean result = client.delete(buildKey(namespace, key));
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("remove cache obejct by key[")
			        .append(key).append("], keyPrefix[").append(namespace)
			        .append("], ")
			        .append("result[").append(result).append("]").toString());
		}
		return result;

	}

	/**
	 * idsCtx is assigned first because the three getters that follow read configuration through
	 * it. Any Throwable from building the client is caught and logged, so start never throws.
	 * client then keeps its earlier value, which is null after stop, and later cache calls take
	 * the no-client path.
	 */
	@Override
	public void start(IDSContext idsContext)
	{
		idsCtx = idsContext;
		loginedSessionInactiveInterval = getLoginedSessionInactiveInterval();
		anonymousSessionInactiveInterval = getAnonymousSessionInactiveInterval();
		noSqlServers = getNoSqlServers();
		try
        {
			client = initClientInstance(idsCtx, noSqlServers);
			idsCtx.getLogManager()
	        .log(new StringBuilder(
		        "init and start memcached client successfully with").append(
		        " noSqlServers[").append(noSqlServers)
		        .append("], loginedSessionInactiveInterval[").append(loginedSessionInactiveInterval)
		        .append("], anonymousSessionInactiveInterval[")
		        .append(anonymousSessionInactiveInterval)
		        .append("]")
		        .toString(), "SYSTEM",
		        (byte) 4, null, null, 0,
		        "ids", null, LogUtil.getCaller());

			logger.info(new StringBuilder(
		        "init and start memcached clientWrapper with").append(
		        " client[").append(client).append("], SockIOPool[").append(pool)
		        .append("], noSqlServers[").append(noSqlServers)
		        .append("], idsCtx[").append(idsCtx)
		        .append("] successfully with loginedSessionInactiveInterval[")
		        .append(loginedSessionInactiveInterval)
		        .append("], anonymousSessionInactiveInterval[")
		        .append(anonymousSessionInactiveInterval).append("]!")
		        .toString());
        }
        catch (Throwable e)
        {
        	idsCtx.getLogManager()
	        .log(new StringBuilder("init memcached client failed with noSqlServers[")
	        .append(noSqlServers).append("]").toString(), "SYSTEM",
	        (byte) 4, null, null, 0,
	        "ids",null, e.getMessage());
        	
           logger.error(new StringBuilder("init memcached client failed with noSqlServers[")
           .append(noSqlServers).append("]").toString(), e);
        }

	}
	
	/**
	 * Reads sys.sso.ssosession.nosql_servers. An empty value is reported to both the logger and
	 * the log manager and returned as read, so initClientInstance also sees it as empty. Otherwise
	 * the value is trimmed.
	 */
	private String getNoSqlServers()
    {
		String noSqlServers = idsCtx.getGlobalConfigMgr()
                .getConfigValue("sys.sso.ssosession.nosql_servers");
		
        if (StringHelper.isEmpty(noSqlServers))
		{
			logger.error(new StringBuilder(
			        "get system config noSqlServers[").append(noSqlServers)
			        .append("] is empty!").toString());
			idsCtx.getLogManager().log(new StringBuilder(
			        "system config noSqlServers[").append(noSqlServers)
			        .append("] is empty!").toString(),
			        "SYSTEM",
			        (byte) 4,
			        "ids", -1,
			        null);
			return noSqlServers;
		}
		
		logger.info(new StringBuilder("get system config NoSqlServers[")
		.append(noSqlServers).append("]!")
		.toString());
		
		return noSqlServers.trim();
    }
	/**
	 * With empty servers it logs and returns the current static client unchanged, which is null
	 * unless an earlier start succeeded. The pool and client are built only while client is null,
	 * so a second start without stop keeps the existing client and ignores changed configuration.
	 */
	private MemCachedClient initClientInstance(IDSContext idsCtx, String noSqlServers)
	{
		if(StringHelper.isEmpty(noSqlServers))
		{
			logger.error(new StringBuilder("get noSqlServers[").append(noSqlServers)
			        .append("] is empty, so can not init client instance!")
			        .toString());
			idsCtx.getLogManager()
	        .log(new StringBuilder(
		        "init memcached client instance failed with ").append("noSqlServers[")
		        .append(noSqlServers).append("]!").toString(),
		        "SYSTEM",
		        (byte) 4, null, null, -1,
		        "ids", null,
		        new StringBuilder("init memcached client instance failed with ")
		                .append("client[").append(client)
		                .append("], noSqlServers[").append(noSqlServers)
		                .append("], successfully with")
		                .append(" loginedSessionInactiveInterval[")
		                .append(loginedSessionInactiveInterval)
		                .append("], anonymousSessionInactiveInterval[")
		                .append(anonymousSessionInactiveInterval).append("]!")
		                .toString(), LogUtil.getCaller() , "");
			return client;
		}
		// Servers are split on single spaces, so "hostA:11211 hostB:11211" gives two pool entries.
		String[] noSqlServersArray = StringHelper.split(noSqlServers, " ");
		
		if (isInvalidClient())
		{
			pool = SockIOPool.getInstance();
			pool.setServers(noSqlServersArray);
			
			
			// Each pool setting reads its own configuration key, falling back to the default
			// shown: 5 initial, 5 minimum and 250 maximum connections.
			int socketInitConnCount = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt(
			                "sys.sso.nosql_client_socket_init_count", 5);
			pool.setInitConn(socketInitConnCount);
			
			int socketMinConnCount = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt("sys.sso.nosql_client_socket_min_count",
			                5);
			pool.setMinConn(socketMinConnCount);
			
			int socketMaxConnCount = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt("sys.sso.nosql_client_socket_max_count",
			                250);
			pool.setMaxConn(socketMaxConnCount);
			
			// The default 6 * 3600 * 1000 = 21,600,000 is six hours in milliseconds. It is read as
			// a long and cast to int for setMaxIdle.
			long socketMaxIdleCount = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsLong(
			                "sys.sso.nosql_client_socket_max_idle_count", 6 * 3600 * 1000);
			pool.setMaxIdle((int) socketMaxIdleCount);
			
			int maintThreadSleepTime = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt(
			                "sys.sso.nosql_client_maint_thread_sleep_time", 30);
			// The maintenance sleep defaults to 30 when the key is absent.
			pool.setMaintSleep(maintThreadSleepTime);
			
			// Disabling Nagle's algorithm makes small requests go out on the socket immediately
			// instead of being buffered.
			pool.setNagle(false);
			
			int socketReadTimeOutTime = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt("sys.sso.nosql_client_socket_read_timeout_time",
			                3000);
			// The read timeout defaults to 3000 and the connect timeout to 0.
			pool.setSocketTO(socketReadTimeOutTime);
			
			int socketConnectTimeOutTime = idsCtx.getGlobalConfigMgr()
			        .getConfigValueAsInt(
			                "sys.sso.nosql_client_socket_connect_timeout_time", 0);
			pool.setSocketConnectTO(socketConnectTimeOutTime);

			// initialize runs after every setter so the pool opens its connections with these
			// values, and the client is created only after the pool is ready.
			pool.initialize();
			
			// The two protocol flags default to true and false. They are passed to the client
			// constructor together with a MemcachedErrorHandler that receives client errors.
			boolean useTCPAscIIClient = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.sso.nosql_client_use_ascii",
			        true);
			boolean useBinaryClient = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.sso.nosql_client_use_binary",
			        false);
			ErrorHandler errorHandler = new MemcachedErrorHandler();
			client = new MemCachedClient(null, useTCPAscIIClient,
			        useBinaryClient, null, errorHandler);
			
			logger.info(new StringBuilder("init new memcached client[")
	        .append(client).append("] with pool[").append(pool)
	        .append("], socketInitConnCount[").append(socketInitConnCount)
	        .append("], socketMinConnCount[").append(socketMinConnCount)
	        .append("], socketMaxConnCount[").append(socketMaxConnCount)
	        .append("], socketMaxIdleCount[").append(socketMaxIdleCount)
	        .append("], maintThreadSleepTime[").append(maintThreadSleepTime)
	        .append("], socketReadTimeOutTime[").append(socketReadTimeOutTime)
	        .append("], socketConnectTimeOutTime[").append(socketConnectTimeOutTime)
	        .append("], useTCPAscIIClient[").append(useTCPAscIIClient)
	        .append("], useBinaryClient[").append(useBinaryClient)
	        .append("]")
	        .toString());
		}
		return client;
	}

	@Override
	public void stop()
	{
		// The client is cleared before the pool shuts down, so calls made from this point on take
		// the no-client path instead of using a closing pool.
		client = null;
		if (pool != null)
		{
			pool.shutDown();
		}
		logger.debug("stop memcached clientWrapper successfully!");
	}
	
	/**
	 * Converts the configured minutes (default 30) to milliseconds: 30 * 60 * 1000 = 1,800,000.
	 * The product is computed in int, so configured values above 35,791 minutes exceed the int
	 * range.
	 */
	@Override
	public int getAnonymousSessionInactiveInterval()
	{
		int anonymousSessionInactiveInterval = idsCtx.getGlobalConfigMgr()
		        .getConfigValueAsInt(
		                "sys.ssoSession.guest.timeoutInterval", 30)
		        * 60 * 1000;
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder(
			        "get anonymousSessionInactiveInterval[").append(
			        anonymousSessionInactiveInterval).append("]").toString());
		}
		return anonymousSessionInactiveInterval;
	}
	

	@Override
	public int getLoginedSessionInactiveInterval()
	{
		// The default of 720 minutes gives 720 * 60 * 1000 = 43,200,000 ms, which is 12 hours. The
		// same int range applies as for the anonymous interval.
		int loginedSessionInactiveInterval = idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
		        "sys.ssoSession.logined.timeoutInterval", 720) * 60 * 1000;
		if (logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("get loginedSessionInactiveInterval[")
			        .append(loginedSessionInactiveInterval).append("]")
			        .toString());
		}
		return loginedSessionInactiveInterval;
	}
	
	/**
	 * There are three outcomes. A null pool gives an empty list. A pool with no servers, or with
	 * one blank server, gives null. Otherwise the list holds the non-blank servers in pool order.
	 * Callers must handle both null and empty.
	 */
	@Override
	public List getAvailableServers()
    {
		if(pool==null)
		{
			logger.warn(new StringBuilder("get memcached SockIOPool[").append(pool)
	        .append("] is null, so return empty memcached server list directly!").toString());
			return Collections.EMPTY_LIST;
		}
		String[] servers = pool.getServers();
		if (servers == null || servers.length == 0)
		{
			logger.error(new StringBuilder("get AvailableServers[").append(servers)
	        .append("] is empty by memcached client[").append(client).append("]").toString());
			return null;
		}
		
		if(servers.length==1 && StringHelper.isEmpty(servers[0]))
		{
			logger.error(new StringBuilder("get AvailableServers[").append(servers[0])
	        .append("] is empty by memcached client[").append(client).append("]").toString());
			return null;
		}
		
		List serverList = new ArrayList();
		for (String server : servers)
        {
			if(StringHelper.isEmpty(server))
			{
				logger.warn(new StringBuilder("get current memcached server[")
		        .append(server).append("] is empty, so get next").toString());
				continue;
			}
			serverList.add(server);
			
        }
	    return serverList;
    }
	
	/**
	 * Needs an earlier start, since it reuses the stored idsCtx. The log lines here print the
	 * server list and intervals from the previous start, with client already null. start then
	 * re-reads all configuration and builds a new client.
	 */
	@Override
	public void reload()
	{
		stop();
		
		idsCtx.getLogManager()
        .log(new StringBuilder("reload memcached clientWrapper with ").append("noSqlServers[")
        .append(noSqlServers).append("]").toString(),
        "SYSTEM",
        (byte) 4, null, null, 0,
        "ids", null,
        new StringBuilder("reload memcached clientWrapper with ").append("noSqlServers[")
                .append(noSqlServers).append("], client[")
                .append(client).append("], successfully with")
                .append(" loginedSessionInactiveInterval[")
                .append(loginedSessionInactiveInterval)
                .append("], anonymousSessionInactiveInterval[")
                .append(anonymousSessionInactiveInterval).append("]!")
                .toString());
		
		logger.info(new StringBuilder(
        "reload memcached clientWrapper with").append(
        " client[").append(client).append("], noSqlServers[").append(noSqlServers)
        .append("], idsCtx[").append(idsCtx)
        .append("] successfully with loginedSessionInactiveInterval[")
        .append(loginedSessionInactiveInterval)
        .append("], anonymousSessionInactiveInterval[")
        .append(anonymousSessionInactiveInterval).append("]!")
        .toString());
		
		start(idsCtx);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#listAllCachedKeys()
	 */
	@Override
	public List<String> listAllCachedKeys()
    {
		// Goes through statsItems for each server and keeps the entries whose name ends with
		// "number". Each such entry gives a slab id and an item count, which are passed to
		// statsCacheDump, and every non-blank dumped key is collected trimmed. The returned keys
		// are in stored form (prefixed and hashed), not the callers' original keys. The result is
		// empty when there are no servers or no statistics.
		List serverList = getAvailableServers();
		if(serverList==null || serverList.size()==0)
		{
			 logger.error(new StringBuilder("get available memcached serverList[")
	         .append(serverList).append("] is empty, can not list all cached keys, so return empty list directly!").toString());
			 return Collections.EMPTY_LIST;
		}
	    List<String> allCachedKeys = new ArrayList<String>();
	    Map<String, Map<String, String>> serverNameItems = client.statsItems();
	    if(serverNameItems==null || serverNameItems.size()==0)
	    {
	    	logger.debug(new StringBuilder("get serverNameItems[").append(serverNameItems)
	        .append("] is empty, so return empty list directly!").toString());
	    	return Collections.EMPTY_LIST;
	    }
	    Iterator<String> serverNameItemIt = serverNameItems.keySet().iterator();
	    while(serverNameItemIt.hasNext())
	    {
	    	String serverNameKey = serverNameItemIt.next();
	    	
	    	if(logger.isDebugEnabled())
	    	{
	    		logger.debug(new StringBuilder("get serverNameKey[").append(serverNameKey).append("]").toString());
	    	}
	    	
	    	Map<String, String> itemNameMaps = serverNameItems.get(serverNameKey);
	    	
	    	Iterator<String> mapsIt = itemNameMaps.keySet().iterator();
	    	
	    	while(mapsIt.hasNext())
	        {
	    	    String mapsKey = mapsIt.next();
	    	    String mapsValue = itemNameMaps.get(mapsKey);
	    	    if(logger.isDebugEnabled())
		    	{
	    	    	logger.debug(new StringBuilder("get itemname:number:field mapsKey[").append(mapsKey)
			        .append("], mapsValue[").append(mapsValue)
			        .append("]").toString());
	    	    	
		    	}
	    	    if(StringHelper.isEmpty(mapsKey))
	    	    {
	    	    	if(logger.isDebugEnabled())
			    	{
	    	    		logger.debug(new StringBuilder("get itemname:number:field mapsKey[").append(mapsKey)
				        .append("] is empty, so continue").toString());
			    	}
	    	    	continue;
	    	    }
	    	    // Only the per-slab item count entries are kept; every other statistic for the
	    	    // slab is skipped.
	    	    if(!mapsKey.endsWith("number"))
	    	    {
	    	    	if(logger.isDebugEnabled())
			    	{
	    	    		logger.debug(new StringBuilder("get itemname:number:field mapsKey[").append(mapsKey)
				        .append("] is not endsWith number, so continue").toString());
			    	}
	    	    	continue;
	    	    }
	    	    
	    	    // For example, name "items:3:number" with value "12" gives slab 3 and limit 12, so
	    	    // the dump asks for up to 12 keys from slab 3. A non-numeric part throws
	    	    // NumberFormatException, which is not caught here.
	    	    String[] arr = mapsKey.split(":");
	    	    int slabNumber = Integer.valueOf(arr[1].trim()).intValue();
	    	    int limit = Integer.valueOf(mapsValue.trim()).intValue();
	    	    
	    	    Map<String, Map<String, String>> cachedDumpMaps = client.statsCacheDump(slabNumber, limit);
	    	    if(cachedDumpMaps==null || cachedDumpMaps.size()==0)
		    	{
	    	    	if(logger.isDebugEnabled())
			    	{
	    	    		logger.debug(new StringBuilder("get cachedDumpMaps[").append(cachedDumpMaps)
				        .append("] is empty by slabNumber[").append(slabNumber).append("]")
				        .append(", limit[").append(limit).append("], so continue").toString());
			    	}
	    	    	continue;
		    	}
	    	    
	    	    Iterator<String> dumpIt = cachedDumpMaps.keySet().iterator();
	    	    while(dumpIt.hasNext())
		        {
		    	    String serverNameDumpKey = dumpIt.next();
		    	    if(logger.isDebugEnabled())
			    	{
		    	    	logger.debug(new StringBuilder("get servername dumpKey[").append(serverNameDumpKey)
				        .append("] by cachedDumpMaps[").append(cachedDumpMaps).append("]").toString());
			    	}
		    	    Map<String, String> allCachedKeyMap = cachedDumpMaps.get(serverNameDumpKey);
		    	    
		    	    // A server whose dump came back empty for this slab is skipped, and the walk
		    	    // goes on to the next server.
		    	    if(allCachedKeyMap==null || allCachedKeyMap.size()==0)
		    	    {
		    	    	if(logger.isDebugEnabled())
				    	{
		    	    		logger.debug(new StringBuilder("get allCachedKeyMap[").append(allCachedKeyMap)
					        .append("] is empty, so continue directly!").toString());
				    	}
		    	    	continue;
		    	    }
		    	    
		    	    Iterator<String> allIt = allCachedKeyMap.keySet().iterator();
		    	    while(allIt.hasNext())
			        {
		    	    	String memcachedKey = allIt.next();
		    	    	if(logger.isDebugEnabled())
				    	{
		    	    		logger.debug(new StringBuilder("get memcached already cached key[").append(memcachedKey).append("]").toString());
				    	}
		    	    	if(StringHelper.isEmpty(memcachedKey))
		    	    	{
		    	    		continue;
		    	    	}
		    	    	if(logger.isDebugEnabled())
				    	{
		    	    		logger.debug(new StringBuilder("get memcached memcachedKey[").append(memcachedKey).append("], cachedValue[").append(get(NAMESPACE)).append("]").toString());
				    	}
		    	    	allCachedKeys.add(memcachedKey.trim());
			        }
		        }
	        }
	    	
	    }
		// Keys are added in the order the servers, slabs and dumps are iterated, and the same key
		// is added again if more than one dump returns it.
		return allCachedKeys;
    }

}
