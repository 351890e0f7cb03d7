package com.calbedor.idm.model.service.httpsso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 内存中的HTTP SSO服务注册表: 服务名 -> 服务.
 */
public class HttpSSOServiceOperatorManager implements IHttpSSOServiceOperatorManager {

	private static final Logger LOG = Logger.getLogger(HttpSSOServiceOperatorManager.class);

	private final Map<String, IHttpSSOServiceOperator> operators = new ConcurrentHashMap<String, IHttpSSOServiceOperator>();

	public void start() {
		LOG.info("HttpSSOServiceOperatorManager started, services: " + operators.keySet());
	}

	public IHttpSSOServiceOperator getHttpSSOServiceOperator(String serviceName) {
		return serviceName == null ? null : operators.get(serviceName);
	}
}
