/*
 * Builds, starts and indexes every request handler in one HashMap keyed by type name;
 * ServiceServlet asks it for a handler on each request. start makes each handler with the shared
 * context and starts it, then registers it. The built-in handlers are all started before the map
 * exists. stop drops the map and calls stop on no handler. Lookups work only between start and
 * stop, since the map field is null outside that span.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.admin.service.hanlder.IServiceHandlerManager;
import com.calbedor.idm.api.v5.weixin.WeixinAPIHandler;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MemoryServiceHanlderManager implements IServiceHandlerManager {
	private static final Logger LOG = Logger.getLogger(MemoryServiceHanlderManager.class);
	private IDSContext idsCtx;
	/**
	 * Null before start and again after stop; getServiceHanlder uses it directly, so a lookup at
	 * those times throws NullPointerException.
	 */
	private Map ServiceHanldersMap;

	public MemoryServiceHanlderManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public IServiceHandler getServiceHanlder(String serviceHanlderName) {
		// An unknown name returns null, which the servlet logs as "can not find hanlder".
		return (IServiceHandler) this.ServiceHanldersMap.get(serviceHanlderName);
	}

	public Map getAllServiceHanlders() {
		// Returns the live map, not a copy, so changes made through it change later lookups.
		return this.ServiceHanldersMap;
	}

	public void start() {
		IServiceHandler ssoAPIServiceHandler = new SSOAPIServiceHanlder(
				this.idsCtx);
		// A handler's start may build resources such as monitors or operator managers. An
		// exception from any start ends this method before the map is assigned, so no handler is
		// registered.
		ssoAPIServiceHandler.start();

		IServiceHandler coAppStatusMonitorServiceHanlder = new CoAppStatusMonitorServiceHanlder(
				this.idsCtx);
		coAppStatusMonitorServiceHanlder.start();
		
		IServiceHandler remoteAPIServiceHandler = new RemoteAPIServiceHanlder(
				this.idsCtx);
		remoteAPIServiceHandler.start();

		IServiceHandler httpSSOServiceHandler = new HttpSSOServiceHandler(
				this.idsCtx);
		httpSSOServiceHandler.start();
		
		IServiceHandler realNameAuthServiceHandler = new RealNameAuthenticationServiceHandlerV2(
				this.idsCtx);
		realNameAuthServiceHandler.start();
		
		IServiceHandler sinaWeiboLoginHandler = new SinaWeiboLoginServiceHandler(
				this.idsCtx);
		sinaWeiboLoginHandler.start();
		
		IServiceHandler renrenLoginHandler = new RenRenLoginServiceHandler(
				this.idsCtx);
		renrenLoginHandler.start();
		
		IServiceHandler qqLoginHandler = new QQLoginServiceHandler(
				this.idsCtx);
		qqLoginHandler.start();
		
		IServiceHandler kaixinLoginHandler = new KaiXinLoginServiceHandler(
				this.idsCtx);
		kaixinLoginHandler.start();
		
		IServiceHandler doubanLoginHandler = new DoubanLoginServiceHandler(
				this.idsCtx);
		doubanLoginHandler.start();
		
		IServiceHandler openAuthLoginHandler = new OpenAuthLoginServiceHandler(
				this.idsCtx);
		openAuthLoginHandler.start();
		
		IServiceHandler idsServerStatusMonitorServiceHanlder = new IdsServerStatusMonitorServiceHanlder(
				this.idsCtx);
		idsServerStatusMonitorServiceHanlder.start();
		
		// The map is created only after the built-in handlers have started. Handlers that look up
		// peers through the manager, such as the login fronts, must therefore do so at request
		// time.
		this.ServiceHanldersMap = new HashMap();
		this.ServiceHanldersMap.put(IServiceHandler.HANLDER_SSOAPI,
				ssoAPIServiceHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANLDER_COAPP_STATUS_MONITOR,
				coAppStatusMonitorServiceHanlder);
		this.ServiceHanldersMap.put(IServiceHandler.HANLDER_REMOTEAPI,
				remoteAPIServiceHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANLDER_HTTPSSO,
				httpSSOServiceHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANLDER_REALNAME_AUTH,
				realNameAuthServiceHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_IDS_STATUS_MONITOR,
				idsServerStatusMonitorServiceHanlder);
		
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_OPEN_AUTH_LOGIN,
				openAuthLoginHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_SINA_WEIBO_LOGIN,
				sinaWeiboLoginHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_RENREN_LOGIN,
				renrenLoginHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_QQ_LOGIN,
				qqLoginHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_KAIXIN_LOGIN,
				kaixinLoginHandler);
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_DOUBAN_LOGIN,
				doubanLoginHandler);
		// 微信公众号回调: /service?idsServiceType=wxService
		IServiceHandler weixinHandler = new WeixinAPIHandler(this.idsCtx);
		weixinHandler.start();
		// The key is a literal, not an interface constant; requests must use exactly "wxService".
		this.ServiceHanldersMap.put("wxService", weixinHandler);
		IServiceHandler userExportHandler = new UserExportServiceHandler(this.idsCtx);
		userExportHandler.start();
		this.ServiceHanldersMap.put(IServiceHandler.HANDLER_USEREXPORT, userExportHandler);
		// 联合认证(OAuth2): /service?idsServiceType=federatedAuth&method=...
		IServiceHandler federatedAuthHandler = new FederatedAuthServiceHandler(this.idsCtx);
		federatedAuthHandler.start();
		this.ServiceHanldersMap.put("federatedAuth", federatedAuthHandler);
		// Agent的HTTP传输: /service?idsServiceType=agent
		IServiceHandler agentHandler = new AgentHttpServiceHandler(this.idsCtx);
		agentHandler.start();
		// The agent key is defined on the handler class itself, not in IServiceHandler.
		this.ServiceHanldersMap.put(AgentHttpServiceHandler.HANDLER_AGENT, agentHandler);
		
		LOG.info("MemoryServiceHanlderManager start");
	}

	/**
	 * Called from ServiceServlet.destroy; afterwards every lookup fails until start runs again.
	 */
	public void stop() {
		LOG.info("MemoryServiceHanlderManager stop");
		this.ServiceHanldersMap = null;
	}
}
