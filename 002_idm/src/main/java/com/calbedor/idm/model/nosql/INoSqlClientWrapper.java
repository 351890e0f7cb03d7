/*
 * Defines the start, stop and reload lifecycle calls around key-value set, get and remove, each
 * offered with or without a namespace. It also defines queries for session expiry intervals,
 * available servers and all cached keys.
 */
package com.calbedor.idm.model.nosql;

import com.calbedor.idm.model.IDSContext;

import java.util.List;

/**
 * NoSQL缓存(memcached、redis)客户端的包装: 按命名空间和键存取, timeout为过期时间.
 */
public interface INoSqlClientWrapper {

	void start(IDSContext idsCtx);

	void stop();

	void set(String key, int timeout, Object data);

	void set(String namespace, String key, int timeout, Object data);

	Object get(String key);

	Object get(String namespace, String key);

	Object remove(String key);

	Object remove(String namespace, String key);

	/** 已登录会话在缓存中的过期时间 */
	int getLoginedSessionInactiveInterval();

	/** 匿名会话在缓存中的过期时间 */
	int getAnonymousSessionInactiveInterval();

	/** 可用的缓存服务器 */
	List getAvailableServers();

	/** 重新连接缓存服务器 */
	void reload();

	List<String> listAllCachedKeys();
}
