/*
 * Builds, configures and starts one shared service provider on the first request. It chooses the
 * provider type from the default configuration file.
 */
package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.sp.config.SPPropertyConfig;

import org.apache.log4j.Logger;

public class ServiceProviderFactory {
	private static final Logger LOG = Logger.getLogger(ServiceProviderFactory.class);
	
	private static IServiceProvider serviceProvider;
	
	public ServiceProviderFactory() {
		super();
	}
	
	/**
	 * Lazy singleton, synchronized so that a single provider is built, configured and started
	 * before any caller receives it.
	 */
	public static synchronized IServiceProvider getInstance() {
		// Later calls return the first instance, and the configuration file is not read again
		// here.
		if (serviceProvider != null) {
			return serviceProvider;
		}
		
		IConfig config = new SPPropertyConfig(SPPropertyConfig.DEFAULT_CONFIG_FILE_NAME);
		
		String spType = config.getConfig(SPConfig.BASIC_SSO_TYPE, "simpleToken");
		// A missing type defaults to simpleToken, and any other type also gets a
		// SimpleServiceProvider, with the mismatch logged as an error.
		if (spType.equals("simpleToken")) {
			serviceProvider = new SimpleServiceProvider();
		}
		else {
			//default init as SimpleServiceProvider
			LOG.error("can not find match spType: " + spType + "; so init as SimpleProvider");
			serviceProvider = new SimpleServiceProvider();
		}
		
		// setConfig runs before start, so the provider's config getters work once it is running.
		if (!serviceProvider.isStarted()) {
			serviceProvider.setConfig(config);
			serviceProvider.start();
		}
		LOG.debug("ServiceProviderFactory getInstance, spType is: " + spType + "; serivceProvider is: " + serviceProvider);
		return serviceProvider;
	}

}
