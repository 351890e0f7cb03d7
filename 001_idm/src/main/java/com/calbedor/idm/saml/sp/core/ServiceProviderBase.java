/*
 * Base for service providers that holds the collaborators and the IConfig that subclasses use. It
 * reads the SSO URL, auto-submit page, agent name and SAML issuer from that config. The factory
 * sets the config and then calls start, which attaches the agent's own log4j settings. Every
 * config getter needs setConfig to have run first, because none checks config for null.
 */
package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.protocol.IClientProtocolManager;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.sp.resource.IResourceManager;
import com.calbedor.idm.saml.sp.transporter.ITransporterManager;
import com.calbedor.idm.util.ResourceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public abstract class ServiceProviderBase implements IServiceProvider {
	//定义此类的logger
	protected static final Logger LOG = Logger.getLogger(ServiceProviderBase.class);
	public static final String LOG4J_CFG_FILE ="/log4j_idsagent.properties";

	protected IResourceManager resourceManager;
	protected ITransporterManager transporterManager;
	protected String forbidPage;
	protected IClientProtocolManager clientProtocolManager;
	
	protected IConfig config;

	protected IRequestBuilder requestBuilder;

	protected boolean isStarted;
	
	public void start() {
		LOG.info("ServiceProviderBase start successfully");		
		//add agent's log4j_idsagent properties configration
		appendAgentLog4JConfig(LOG4J_CFG_FILE);
	}

	public void stop() {
		LOG.info("ServiceProviderBase stop successfully");
	}
	
	public boolean isFirstTimeCheckSSOLogin(HttpServletRequest request, HttpServletResponse response) {
		
		// Always false in this base class; subclasses may override it with a real check.
		return false;	
	}
	public ITransporterManager getTransporterManager() {
		return this.transporterManager;
	}
	
	public abstract IClientProtocolManager getClientProtocolManager();

	/**
	 * @return the config
	 */
	public IConfig getConfig() {
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(IConfig config) {
		this.config = config;
	}
	
	public String getIDPUrl() {
		// Reads the same key as getIDSUrl but without trimming. When the key is unset, the caller
		// receives the message text as the URL.
		return this.config.getConfig(SPConfig.BASIC_SSO_IDS_URL, "You did not config IDP SSO Service URL");
	}
	
	public String getIDSUrl() {
		String IDSUrl = this.config.getConfig(SPConfig.BASIC_SSO_IDS_URL, "You did not config IDS URL");
		// Strips surrounding whitespace from the stored URL.
		return IDSUrl.trim();
	}
	
	public String getAutoSubmitPage() {
    	return this.config.getConfig(SPConfig.BASIC_PAGE_AUTOSUBMIT, "/idsSPPages/sp.jsp");
    }
	
	public String getCoAppName() {
		// No default is supplied here, unlike the neighbouring getters.
		return this.config.getConfig("agent.name");
	}
	
    public String getIssuer() {
    	return this.config.getConfig(SPConfig.SSO_SAML2_CONFIG_ISSUER, "Issuer is not configured!");
    }
	
	
	/**
	 * append agent's log4j properties file to  app's log4j file
	 */
	void appendAgentLog4JConfig(String cfgFileInClassPath){
		// Resolves the classpath resource to a file path. When no path is found, the application's
		// existing logging setup is left unchanged.
		String agentLog4JFile = ResourceUtil.getFullPath(ServiceProviderBase.class, cfgFileInClassPath);
		if(agentLog4JFile != null){
			// configureAndWatch applies the file and starts a log4j watchdog thread that re-reads
			// the file when it changes.
			PropertyConfigurator.configureAndWatch(agentLog4JFile);
		}			
	}

}
