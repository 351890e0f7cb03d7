/*
 * Caches objects in memcached through one spymemcached client held in a static field, so every
 * instance of this wrapper shares it. start() reads the server list and two session timeouts from
 * the global configuration, then builds the client over the binary protocol; stop() shuts the
 * client down and clears the field, and reload() runs stop() then start(). Each set, get, remove
 * and getAvailableServers call first checks for a client and, when there is none, logs and returns
 * null, an empty list or nothing instead of contacting a server. set and remove wait for the
 * server's boolean reply before returning.
 */
package com.calbedor.idm.model.nosql;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.OperationFuture;

import org.apache.log4j.Logger;

public class SpyMemcachedClientWrapper extends AbstractNoSqlWrapper {

    /**
     * Static, so start() on any instance replaces the client that every instance sees, and stop()
     * on any instance leaves all of them without a client.
     */
    private static MemcachedClient client;

    private static final Logger logger = Logger.getLogger(SpyMemcachedClientWrapper.class);
    
    private String noSqlServers;
    
    private IDSContext idsCtx;
    
    /**
     * Starts at 12*60*60 = 43200; start() overwrites it with the configured value, which for the
     * configured default is also 43200. Here it only appears in log messages.
     */
    private int loginedSessionInactiveInterval = 12 * 60 * 60;

    /**
     * Starts at 30*60 = 1800, which matches what getAnonymousSessionInactiveInterval() returns for
     * its default of 30.
     */
    private int anonymousSessionInactiveInterval = 30 * 60;
    
    @Override
    public void set(String key, int ttl, Object o) {
        set("", key, ttl, o);
    }
    
    @Override
    public void set(String keyPrefix, String key, int ttl, Object o){
        // Without a client the value is dropped without any signal to the caller; only the error
        // log records it.
        if (isInvalidClient()) {
            logger.error(new StringBuilder("get memcached client is null, can not use memcached server[").append(
                    noSqlServers).append("] to cache data, so return directly!").toString());
            return;
        }
        OperationFuture<Boolean> result = client.set(buildKey(keyPrefix, key), ttl, o);
        // When this system property is set to a value that StringHelper.parseBoolean reads as
        // true, every write is followed by a read-back check.
        String noSqlDebug = System.getProperty("com.calbedor.idm.model.nosql.debug");
        if (StringHelper.parseBoolean(noSqlDebug)) {
            // The read-back goes through get(key), which sends key to the server as given and does
            // not pass it through buildKey.
            Object objValue = get(key);
            if (objValue == null) {
                logger.error(new StringBuilder("get cached data[").append(objValue).append("] is null by key[")
                        .append(key).append("], object[").append(o).append("], ttl[").append(ttl)
                        .append("], which was set just now!").toString());
            }
            if (objValue != null && logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("get cached data[").append(objValue).append("] by key[").append(key)
                        .append("], object[").append(o).append("], ttl[").append(ttl)
                        .append("], which was set just now!").toString());
            }
        }
        // Blocks until the server answers the set, so the method returns only after the write is
        // confirmed or has failed; the boolean is used only for logging.
        Boolean bResult = getBooleanResult(result);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("cache obejct[").append(o).append("] key[").append(key).append(
                    "], ttl[").append(ttl).append("], result[").append(result).append("], booleanResult[")
                    .append(bResult).append("]").toString());
        }
    }
    
    /**
     * True whenever the shared static client is null: before start(), after stop(), or after
     * construction in initClientInstance failed.
     */
    private boolean isInvalidClient() {
        if (client == null) {
            return true;
        }
        return false;
    }

    @Override
    public Object get(String key) {
        if (isInvalidClient()) {
            logger.error(new StringBuilder("get memcached client is null, can not use memcached server[").append(
                    noSqlServers).append("] to get cached data").toString());
            return null;
        }
        // Uses key exactly as passed, unlike get(keyPrefix, key), which goes through buildKey. A
        // cache miss also returns null, so callers cannot tell a miss from a missing client.
        Object result = client.get(key);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get cache data result[").append(result).append("] by key[").append(
                    key).append("]").toString());
        }
        return result;
    }

    @Override
    public Object get(String keyPrefix, String key) {
        if (isInvalidClient()) {
            logger.error(new StringBuilder("get memcached client is null, can not use memcached server[").append(
                    noSqlServers).append("] to get cached data").toString());
            return null;
        }
        // The debug message below logs the bare key, not the built key that was looked up.
        Object result = client.get(buildKey(keyPrefix, key));
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get cache data result[").append(result).append("] by key[").append(
                    key).append("]").toString());
        }
        return result;
    }
    
    @Override
    public Object remove(String key) {
        // Delegates with an empty prefix, matching set(key, ttl, o).
        return remove("", key);
    }
    
    @Override
    public Object remove(String keyPrefix, String key) {
        if (isInvalidClient()) {
            logger.error(new StringBuilder("get memcached client is null, can not use memcached server[").append(
                    noSqlServers).append("] to remove cached data").toString());
            return null;
        }
        OperationFuture<Boolean> result = client.delete(buildKey(keyPrefix, key));
        // Waits for the delete to finish; the method returns the OperationFuture itself, and
        // bResult only feeds the debug log.
        Boolean bResult = getBooleanResult(result);
        
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("remove cache obejct by key[").append(key).append(
                    "], result[").append(result).append("], bResult[").append(bResult).append("]").toString());
        }
        return result;
    }
    
    /**
     * Sets, reads and deletes 100 keys, testKey0 through testKey99, with values testValue0 through
     * testValue99 and a ttl of 3600. It calls the static client directly, so a client must already
     * have been built.
     */
    public static void main(String[] args) {
        int ttl = 60 * 60;
        String key = "testKey";
        String value = "testValue";
        
        for (int i=0; i<100;i++) {
            client.set(key+i, ttl, value+i);
          }
        System.out.println("---------------------------------------------");
        System.out.println("---------------------------------------------");
        for (int i=0; i<100;i++) {
            client.get(key+i);
          }
        System.out.println("---------------------------------------------");
        System.out.println("---------------------------------------------");
        for (int i=0; i<100;i++) {
            client.delete(key+i);
          }
    }
    
    @Override
    public void start(IDSContext idsContext) {
        // Must be assigned first, because both interval getters and getNoSqlServers read
        // configuration through idsCtx.
        this.idsCtx = idsContext;

        this.loginedSessionInactiveInterval = getLoginedSessionInactiveInterval();
        this.anonymousSessionInactiveInterval = getAnonymousSessionInactiveInterval();

        this.noSqlServers = getNoSqlServers();
        // initClientInstance keeps any existing client, so a second start() without stop() leaves
        // the old connection in place even if the server list has changed.
        client = initClientInstance(this.noSqlServers);

        // The status argument is 0 when a client exists and -1 when it does not, so a failed
        // connection shows up in the system log while start() itself still returns normally.
        idsCtx.getLogManager().log(
                new StringBuilder("start memcached client[").append(client).append(
                        "] by noSqlServers[").append(this.noSqlServers).append("]").toString(), "SYSTEM",
                (byte) 4, null, null, client != null ? 0 : -1, "ids", null,
                new StringBuilder("start memcached clientWrapper with client[").append(client)
                        .append("], noSqlServers[").append(this.noSqlServers).append(
                                "], successfully with loginedSessionInactiveInterval[").append(
                                this.loginedSessionInactiveInterval).append(
                                "], anonymousSessionInactiveInterval[").append(
                                this.anonymousSessionInactiveInterval).append("]!").toString(),
                LogUtil.getCaller(), "");
        logger.info(new StringBuilder("start memcached clientWrapper with client[").append(
                client).append("], noSqlServers[").append(this.noSqlServers).append(
                "], idsCtx[").append(this.idsCtx).append("] with loginedSessionInactiveInterval[")
                .append(this.loginedSessionInactiveInterval).append(
                        "], anonymousSessionInactiveInterval[").append(
                        this.anonymousSessionInactiveInterval).append("]!").toString());
    }

    /**
     * Reads sys.sso.ssosession.nosql_servers; an empty or missing value is returned untrimmed, and
     * initClientInstance then skips construction.
     */
    private String getNoSqlServers() {
        String noSqlServers = idsCtx.getGlobalConfigMgr().getConfigValue(
                "sys.sso.ssosession.nosql_servers");
        if (StringHelper.isEmpty(noSqlServers)) {
            logger.error(new StringBuilder("get system config noSqlServers[").append(noSqlServers)
                    .append("] is empty!").toString());
            return noSqlServers;
        }
        logger.info(new StringBuilder("get system config NoSqlServers[").append(noSqlServers).append(
                "]!").toString());
        // Trimmed so that leading or trailing whitespace does not reach AddrUtil.
        return noSqlServers.trim();
    }
    
    
    /**
     * 
     * @param noSqlServers client address
     */
    private MemcachedClient initClientInstance(String noSqlServers) {
        // With no server list it logs the failure and returns the current shared client, which is
        // null unless a client was built earlier and not stopped.
        if (StringHelper.isEmpty(noSqlServers)) {
            logger.error("get noSqlServers is empty, can not init client instance!");
            idsCtx.getLogManager().log(
                    new StringBuilder("init memcached client instance failed with noSqlServers[")
                            .append(noSqlServers).append("]!").toString(), "SYSTEM", (byte) 4,
                    null, null, -1, "ids", null,
                    new StringBuilder("init memcached client instance failed with client[").append(
                            client).append("], noSqlServers[").append(noSqlServers)
                            .append("], successfully with loginedSessionInactiveInterval[").append(
                                    this.loginedSessionInactiveInterval).append(
                                    "], anonymousSessionInactiveInterval[").append(
                                    this.anonymousSessionInactiveInterval).append("]!").toString(),
                    LogUtil.getCaller(), "");
            return client;
        }
        // Builds a client only when none exists; AddrUtil.getAddresses parses the host:port
        // entries. On IOException the field stays null, and later calls take the no-client path.
        if (isInvalidClient()) {
            try {
                client = new MemcachedClient(new BinaryConnectionFactory(), AddrUtil.getAddresses(noSqlServers));
            } catch (final IOException e) {
                logger.error(
                        new StringBuilder(
                                "get error while contruct new MemcachedClient by noSqlServers[").append(noSqlServers).append("]").toString(), e);
            }
        }
        return client;
    }
    
    /**
     * Turns a pending operation into its reply by blocking on get(). A null future, an interrupt,
     * a failed operation or any other Throwable each yield false after logging, so no exception
     * reaches the caller from here.
     */
    private Boolean getBooleanResult(OperationFuture<Boolean> result) {
        Boolean bResult = false;
        try {
            bResult = (result == null) ? false : result.get();
        } catch (InterruptedException e) {
            logger.error(new StringBuilder("run error while parse OperationFuture by OperationFuture result[").append(result).append("]").toString(), e);
        } catch (ExecutionException e) {
            logger.error(new StringBuilder("run error while parse OperationFuture by OperationFuture result[").append(result).append("]").toString(), e);
        } catch (Throwable e) {
            logger.error(new StringBuilder("run error while parse OperationFuture by OperationFuture result[").append(result).append("]").toString(), e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get booleanResult[").append(bResult).append("] by OperationFuture result[").append(result).append("]").toString());
        }
        return bResult;
    }

    @Override
    public void stop() {
        // Shuts down and clears the shared client. Later calls see no client until start() builds a new
        // one.
        MemcachedClient oldClient = client;
        // Cleared before shutdown so that calls arriving in the meantime take the no-client path
        // instead of using a client that is closing.
        client = null;
        if (oldClient != null) {
            oldClient.shutdown();
        }
        logger.debug("stop memcached clientWrapper successfully!");
    }

    @Override
    public int getAnonymousSessionInactiveInterval() {
        // Multiplies the configured sys.ssoSession.guest.timeoutInterval by 60; the default of 30
        // gives 1800.
        int anonymousSessionInactiveInterval = idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
                "sys.ssoSession.guest.timeoutInterval", 30) * 60;
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get anonymousSessionInactiveInterval[").append(
                    anonymousSessionInactiveInterval).append("]").toString());
        }
        return anonymousSessionInactiveInterval;
    }

    @Override
    public int getLoginedSessionInactiveInterval() {
        // Uses the same scaling for sys.ssoSession.logined.timeoutInterval; the default 30*24 =
        // 720 gives 43200.
        int loginedSessionInactiveInterval = idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
                "sys.ssoSession.logined.timeoutInterval", 30 * 24) * 60;
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get loginedSessionInactiveInterval[").append(
                    loginedSessionInactiveInterval).append("]").toString());
        }
        return loginedSessionInactiveInterval;
    }

    @Override
    public List getAvailableServers() {
        if (isInvalidClient()) {
            logger.warn("get client is null, so return empty list directly!");
            // Collections.EMPTY_LIST is immutable, so callers must not add to the list returned
            // here.
            return Collections.EMPTY_LIST;
        }
        return (List)client.getAvailableServers();
    }

    @Override
    public void reload() {
        // stop() must run first, because start() reuses any non-null client; without clearing it,
        // the reload would keep the old connection. For the same reason the client printed in the
        // logs below is null.
        stop();
        idsCtx.getLogManager().log(
                new StringBuilder("reload memcached clientWrapper with noSqlServers[").append(
                        this.noSqlServers).append("]").toString(), "SYSTEM", (byte) 4, null,
                null, 0, "ids", null,
                new StringBuilder("reload memcached clientWrapper with noSqlServers[").append(
                        this.noSqlServers).append("], client[").append(client).append(
                        "], successfully with loginedSessionInactiveInterval[").append(
                        this.loginedSessionInactiveInterval).append(
                        "], anonymousSessionInactiveInterval[").append(
                        this.anonymousSessionInactiveInterval).append("]!").toString());
        logger.info(new StringBuilder("reload memcached clientWrapper with client[").append(
                client).append("], noSqlServers[").append(this.noSqlServers).append(
                "], idsCtx[").append(this.idsCtx).append(
                "] successfully with loginedSessionInactiveInterval[").append(
                this.loginedSessionInactiveInterval).append(
                "], anonymousSessionInactiveInterval[").append(
                this.anonymousSessionInactiveInterval).append("]!").toString());
        // Rebuilds the client from the current configuration, so a changed server list or timeout
        // takes effect here.
        start(this.idsCtx);
    }

    @Override
    public List<String> listAllCachedKeys() {
        logger.warn("this is not implemeted, return empty memcached cached keys list!");
        // Returns a new, empty, modifiable list on each call; no memcached keys are enumerated.
        return new ArrayList<String>();
    }
    
}
