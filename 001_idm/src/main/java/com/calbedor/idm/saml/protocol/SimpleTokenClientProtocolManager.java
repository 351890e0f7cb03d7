/*
 * Sets up the client side of the simple-token protocol around one service provider. The
 * constructor creates a request builder and a response resolver, both bound to that same provider,
 * plus an ID generator. The getters then hand back these instances created once per manager, so
 * callers build requests and resolve responses through a shared pair.
 */
package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.common.StdIDGenerator;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.protocol.builder.request.impl.SimpleTokenRequestBuilder;
import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;
import com.calbedor.idm.saml.protocol.resolver.response.impl.SimpleTokenResponseResolver;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

import org.apache.log4j.Logger;

public class SimpleTokenClientProtocolManager implements IClientProtocolManager {
	protected static final Logger LOG = Logger
			.getLogger(SimpleTokenClientProtocolManager.class);
	private IServiceProvider sp;
	private IRequestBuilder requestBuilder;
	private IResponseResolver responseResolver;
	private StdIDGenerator idGenerator;
 
	/**
	 * The provider is stored and passed to both collaborators before any getter can run, so both
	 * always see the provider given here.
	 */
	public SimpleTokenClientProtocolManager(IServiceProvider sp) {
		this.sp = sp;
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("sp:").append(this.sp).toString());
		}
		requestBuilder = new SimpleTokenRequestBuilder(sp);
		responseResolver = new SimpleTokenResponseResolver(sp);
		idGenerator = new StdIDGenerator();
	}

	public IRequestBuilder getRequestBuilder() {
		return requestBuilder;
	}

	public IResponseResolver getResponseResolver() {
		return responseResolver;
	}
	
	public StdIDGenerator getIdGenerator(){
		return this.idGenerator;
	}
}
