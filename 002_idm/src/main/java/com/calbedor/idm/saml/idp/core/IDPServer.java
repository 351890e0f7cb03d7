/*
 * Maps request types to identity providers. start registers one shared simple provider for each of
 * its request types, and marks the server started only when a context was given. Lookups return
 * null for a null or unknown type.
 */
package com.calbedor.idm.saml.idp.core;

import com.calbedor.idm.model.IDSContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * SSO API的服务端: 按请求类型(request_type)持有身份提供者.
 */
public class IDPServer {

	private static final Logger LOG = Logger.getLogger(IDPServer.class);

	private final IDSContext idsCtx;

	/** 请求类型 -> 身份提供者 */
	private final Map<String, IIdentityProvider> providers = new ConcurrentHashMap<String, IIdentityProvider>();

	/**
	 * volatile so isStarted sees the latest value from any thread.
	 */
	private volatile boolean started;

	public IDPServer(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		SimpleIdentityProvider simpleIdp = new SimpleIdentityProvider(idsCtx);
		for (String requestType : SimpleIdentityProvider.REQUEST_TYPES)
			providers.put(requestType, simpleIdp);
		started = idsCtx != null;
		LOG.info("IDPServer started: " + started + ", identity providers: " + providers.keySet());
	}

	public void stop() {
		// Only clears the flag; the registered providers stay in the map.
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** 处理该类请求的身份提供者, 没有时为null */
	public IIdentityProvider getIdentityProvider(String requestType) {
		return requestType == null ? null : providers.get(requestType);
	}
}
