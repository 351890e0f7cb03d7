/*
 * Registry contract: start fills it, and handlers are then looked up by service name.
 */
package com.calbedor.idm.model.service.httpsso;

/**
 * HTTP SSO服务的注册表.
 */
public interface IHttpSSOServiceOperatorManager {

	void start();

	/** 服务名对应的服务, 没有时为null */
	IHttpSSOServiceOperator getHttpSSOServiceOperator(String serviceName);
}
