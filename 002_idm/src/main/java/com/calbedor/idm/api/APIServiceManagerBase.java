/*
 * Keeps the registry of remote API services. start collects class names from a classpath XML file
 * and from every module, instantiates each by reflection, gives it the server context and
 * registers it. Services live in two structures that registerService and unRegisterService update
 * together: a map keyed by service type for lookup by name, and a list in registration order for
 * paging.
 */
package com.calbedor.idm.api;

import com.calbedor.idm.api.remote.IService;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.module.IModule;
import com.calbedor.idm.module.IModuleServer;
import com.calbedor.idm.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class APIServiceManagerBase implements IAPIServiceManager {

	private static final Logger LOG = Logger
			.getLogger(APIServiceManagerBase.class);

	/** 用于根据服务名称快速检索服务*/
	protected Map services = new HashMap();

	/** 服务列表*/
	protected List servicesList = new ArrayList();

	protected IDSContext idsCtx = null;

	/** 用于装载开发者定义的Service的配置文件*/
	protected static final String APISERVICES_CFG_FILE = "/trsids-remote-services.xml";

	public APIServiceManagerBase(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * 列出所有remote服务.
	 * 
	 * @return
	 */
	public List getAllServices() {
		return new ArrayList(services.values());
	}

	public List listAPIServices(int startPos, int maxResult) {
		// endPos is clamped to the list size, e.g. size 5, startPos 3, maxResult 10 gives
		// subList(3, 5); startPos must not exceed the size. The result is a view of servicesList,
		// not a copy.
		int endPos = startPos + maxResult;
		int acturalSize = servicesList.size();
		if (endPos >= acturalSize) {
			endPos = acturalSize;
		}
		return servicesList.subList(startPos, endPos);
	}

	public IService getService(String serviceName) {
		return (IService) services.get(serviceName);
	}

	public void registerService(IService service) {
		// A second service with the same type replaces the first in the map, but both stay in the
		// list.
		services.put(service.getServiceType(), service);
		servicesList.add(service);
	}

	public void start() {

		List serviceActions = loadAllAPIService();
		Iterator iter = serviceActions.iterator();
		while (iter.hasNext()) {
			String serviceActionClass = (String) iter.next();
			try {
				// Any exception from loading, instantiating or casting the class is logged and
				// that class is skipped, so one bad entry does not stop the rest.
				IService service = (IService) Class.forName(serviceActionClass)
						.newInstance();
				if (service != null) {
					service.setContext(this.idsCtx.getServer());
					this.registerService(service);
					LOG.info("initialized [" + serviceActionClass + "]...");
				} else {
					LOG.warn("service initialized is null! className = "
							+ serviceActionClass);
				}
			} catch (Exception e) {
				LOG.error("service is error:", e);
			}
		}

		// Defined counts class names and Initialized counts map entries, so failures or duplicate
		// types make the second number smaller.
		LOG.info("Service Initialized(Define "
				+ serviceActions.size() + " Services,Initialized "
				+ services.size() + " Services).");
	}

	protected List loadAllAPIService() {
		List serviceActionList = new ArrayList();
		List serverAPIServices = loadServerAPIService();
		// loadServerAPIService returns null when the XML cannot be parsed; the module classes are
		// still added.
		if (serverAPIServices != null) {
			serviceActionList.addAll(serverAPIServices);
		}
		List moduleAPIServices = loadModulesAPIService();
		if (moduleAPIServices != null) {
			serviceActionList.addAll(moduleAPIServices);
		}
		return serviceActionList;
	}

	/**
	 * 装载模块配置的Service
	 * @return
	 */
	protected List loadModulesAPIService() {
		List modulesAPIService = new ArrayList();
		IModuleServer moduleServer = idsCtx.getModuleServer();
		List modules = moduleServer.getModules();
		if (modules == null) {
			return modulesAPIService;
		}
		Iterator iter = modules.iterator();
		while (iter.hasNext()) {
			IModule module = (IModule) iter.next();
			// Modules that report no API class names are skipped.
			if (module.getAllAPIClassNames() == null) {
				continue;
			}
			modulesAPIService.addAll(module.getAllAPIClassNames());
		}
		return modulesAPIService;
	}

	/**
	 * 装载服务配置的Service
	 * @return
	 */
	protected List loadServerAPIService() {
		Document document = null;
		try {
			document = new SAXReader().read(APIServiceManagerBase.class
					.getResourceAsStream(APISERVICES_CFG_FILE));
		} catch (DocumentException e) {
			LOG.error("parse XML happen exception!", e);
			//写日志
			idsCtx.getLogManager().log(
					"加载".concat("Remote API服务失败！"),
					"SYSTEM", (byte) 4,
					"localhost", "N/A", -1, null, null, "",
					LogUtil.getCaller());
			return null;
		}
		// 具体方法节点
		List serviceList = document.selectNodes("//service");
		// 存放各个服务的实例化类名
		List serviceActionsList = new ArrayList();
		for (int i = 0; i < serviceList.size(); i++) {
			Node serviceNode = (Node) serviceList.get(i);
			// The XPath is absolute, so it is evaluated against the whole document rather than
			// serviceNode; with all service elements under one parent, position i + 1 picks the
			// same element as serviceList.get(i).
			serviceActionsList.add(serviceNode.selectSingleNode(
					"//service[" + (i + 1) + "]").getText());
		}
		return serviceActionsList;
	}

	public void stop() {
		// Only the map is cleared; servicesList keeps its entries.
		services.clear();
	}

	public void unRegisterService(IService service) {
		if (service == null) {
			return;
		}
		// 服务按服务类型注册，故按服务类型移除
		this.services.remove(service.getServiceType());
		this.servicesList.remove(service);
	}
}
