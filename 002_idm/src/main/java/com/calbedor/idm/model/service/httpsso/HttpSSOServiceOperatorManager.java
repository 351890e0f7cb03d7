/*
 * Registry that maps HTTP SSO service names to handlers. start creates one v5 API handler, starts
 * it, and registers it under every service name the API server reports, so all names share that
 * one instance. Lookups made before start find nothing.
 */
package com.calbedor.idm.model.service.httpsso;

import com.calbedor.idm.api.v5.HTTPSSOAPIHandler;
import com.calbedor.idm.model.IDSContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 内存中的HTTP SSO服务注册表: 服务名 -> 服务. v5的HTTP SSO接口以它所服务的每个API名登记.
 */
public class HttpSSOServiceOperatorManager implements IHttpSSOServiceOperatorManager {

	private static final Logger LOG = Logger.getLogger(HttpSSOServiceOperatorManager.class);

	private final Map<String, IHttpSSOServiceOperator> operators = new ConcurrentHashMap<String, IHttpSSOServiceOperator>();

	private final IDSContext idsCtx;

	public HttpSSOServiceOperatorManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		HTTPSSOAPIHandler httpSSOAPI = new HTTPSSOAPIHandler(idsCtx);
		httpSSOAPI.start();
		for (String serviceName : idsCtx.getApiServer().getServiceNames())
			operators.put(serviceName, httpSSOAPI);
		LOG.info("HttpSSOServiceOperatorManager started, services: " + operators.keySet());
	}

	public IHttpSSOServiceOperator getHttpSSOServiceOperator(String serviceName) {
		// The null guard is needed because ConcurrentHashMap.get throws on a null key.
		return serviceName == null ? null : operators.get(serviceName);
	}
}
