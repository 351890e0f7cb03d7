/*
 * Logs every memcached client failure reported through the ErrorHandler callbacks at error level,
 * with the client, the key or keys involved, and the cause. No callback rethrows, retries or
 * changes the client, so each failure only leaves a log entry.
 */
package com.calbedor.idm.model.nosql;

import com.whalin.MemCached.ErrorHandler;
import com.whalin.MemCached.MemCachedClient;

import org.apache.log4j.Logger;

/**
 * Holds no state beyond a static logger, so one instance can serve any number of clients.
 */
public class MemcachedErrorHandler implements ErrorHandler {

	private static final Logger logger = Logger
			.getLogger(MemcachedErrorHandler.class);

	public void handleErrorOnDelete(MemCachedClient client, Throwable e,
			String cacheKey) {
		logger.error("run error while delete cached cacheKey[" + cacheKey
				+ "], by MemCachedClient[" + client + "]", e);
	}

	public void handleErrorOnFlush(MemCachedClient client, Throwable e) {
		logger.error("run error while flush, by MemCachedClient[" + client
				+ "]", e);
	}

	@Override
	public void handleErrorOnGet(MemCachedClient client, Throwable e,
			String cacheKey) {
		logger.error("run error while get cached key[" + cacheKey
				+ "], by MemCachedClient[" + client + "]", e);
	}

	/**
	 * Overload for multi-key reads; the array is joined into the message as the array reference
	 * itself, not its elements.
	 */
	public void handleErrorOnGet(MemCachedClient client, Throwable e,
			String[] cacheKeyArray) {
		logger.error("run error while get cached key array[" + cacheKeyArray
				+ "], by MemCachedClient[" + client + "]", e);
	}

	public void handleErrorOnInit(MemCachedClient client, Throwable e) {
		logger.error("run error while init, by MemCachedClient[" + client + "]",
				e);
	}

	public void handleErrorOnSet(MemCachedClient client, Throwable e,
			String cacheKey) {
		logger.error("run error while cached key[" + cacheKey
				+ "], by MemCachedClient[" + client + "]", e);
	}

	public void handleErrorOnStats(MemCachedClient client, Throwable e) {
		logger.error("run error while stats by MemCachedClient[" + client + "]",
				e);
	}

}
