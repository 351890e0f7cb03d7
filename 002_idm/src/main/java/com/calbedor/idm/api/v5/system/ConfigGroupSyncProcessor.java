/*
 * Handles the configGroupSync API call, by which an application's agent asks the server to set up
 * group synchronization for that application through a socket-based synchronizer. process checks
 * the request in a fixed order: the app name is present, the app is registered, a group
 * synchronizer manager exists, and a notify URL can be resolved. Each failed check writes an audit
 * log entry with result -1 and throws an IdMException with its own code. On success it creates or
 * updates the app's GroupSynchronizer record, logs a success entry and answers code 1 with
 * description "true".
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.GroupSynchronizer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.IObjectSynchronizerManager;
import com.calbedor.idm.model.sync.impl.BaseSynchronizeServer;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class ConfigGroupSyncProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(ConfigGroupSyncProcessor.class);

	private static final String NAME = "configGroupSync";

	/**
	 * Tab-separated synchronizer configuration covering all fields and the insert, delete and
	 * update actions, plus a validateUrl key whose value is the resolved notify URL appended
	 * below.
	 */
	private static final String SYNCHRONIZE_CONFIG_PREFIX = "Fields:*\tactions:insert,delete,update,\tvalidateUrl:";

	/**
	 * Synchronizer class name written on both create and update, so an existing record that names
	 * another synchronizer is switched to this one.
	 */
	private static final String SYNCHRONIZER_NAME = "com.calbedor.idm.model.sync.synchronizer.SocketSynchronizer";

	public ConfigGroupSyncProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// Generated once per call, so whichever single audit entry the call writes, failure or
		// success, carries this session id.
		String ssoSessionId = this.idsCtx.generateSessionId();
		String coAppName=apiRequest.getCoAppName();
		String clinetIP=apiRequest.getClientIP();
		if(StringHelper.isEmpty(coAppName)) {
			LOG.error("get coAppName["+coAppName+"] is empty, "+"so so return code["+-1+"] directly!");
			this.idsCtx.getLogManager().log("Agent通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式"+"失败", "SYSTEM",(byte) 4,
					clinetIP, ssoSessionId, -1,coAppName, null,
					"Agent启动时,通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式失败,失败原因: "+
							"应用名为空,请检查agent.name是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:"+-1,
					LogUtil.getCaller());
			// An empty name stops the call before any lookup is made.
			throw new IdMException(-1, "应用名为空");
		}
		String notifyUrl = apiRequest.getParameter("notifyUrl", null);
		LOG.debug("get notifyUrl["+notifyUrl+"] from request");
		
		CoApp coApp=this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if(coApp==null) {
			LOG.error("get coApp is null by coAppName["+coAppName+"] "
					+"so so return code["+-101+"] directly!");	
			this.idsCtx.getLogManager().log("Agent通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式"+"失败", "SYSTEM",(byte) 4,
					clinetIP, ssoSessionId, -1,coAppName, null,
					"Agent启动时,通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式失败,失败原因: "+
							"应用名["+coAppName+"]在IDS Server中未注册,返回响应码:"+-101,
					LogUtil.getCaller());
			throw new IdMException(-101, "应用名["+coAppName+"]在IDS中不存在");	
		}
		
		// The lookup is keyed on GroupSynchronizer.class rather than on the app, and a null result
		// fails the call with -113.
		IObjectSynchronizerManager objectSynchronizerManager = BaseSynchronizeServer
		.findSynchronizerManagerBySynchronizer(GroupSynchronizer.class);
		if (objectSynchronizerManager==null) {
			LOG.error("get objectSynchronizerManager is null by coAppName["+coAppName+"] "
						+"so return code["+-113+"] directly!");
			this.idsCtx.getLogManager().log("Agent通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式"+"失败", "SYSTEM",(byte) 4,
						clinetIP, ssoSessionId, -1,coAppName, null,
						"Agent启动时,通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式失败,失败原因: "+
								"同步Manager为null,返回响应码:"+-113,
						LogUtil.getCaller());
			throw new IdMException(-113, "同步Manager为null");		
		}	
		// Looked up by the registered app name; a null result is kept, and below it decides
		// between creating and updating the record.
		GroupSynchronizer groupSynchroinzer = (GroupSynchronizer) objectSynchronizerManager.find(coApp.getCoAppName());
		// A notifyUrl parameter takes precedence and is also set as the root URL on the CoApp
		// object; without it the app's existing root URL is used, and if both are empty the call
		// fails with -106.
		if (!StringHelper.isEmpty(notifyUrl))
			coApp.setRootUrl(notifyUrl);
		else
			notifyUrl = coApp.getRootUrl();
		if (StringHelper.isEmpty(notifyUrl)) {
			LOG.error("get notifyUrl is empty, so return response code["+-106+"] directly!");
			this.idsCtx.getLogManager().log("Agent通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式"+"失败", "SYSTEM",(byte) 4,
					clinetIP, ssoSessionId, -1,coAppName, null,
					"Agent启动时,通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式失败,失败原因: "+
							"通知应用URL为空,返回响应码:"+-106,
					LogUtil.getCaller());
			throw new IdMException(-106, "通知应用URL为空");
		}
		// With notifyUrl "U", the configuration is the prefix followed directly by "U", so its
		// last field reads validateUrl:U.
		String newConfiguration = SYNCHRONIZE_CONFIG_PREFIX+notifyUrl;
		LOG.debug("get group synchronize newConfiguration["+newConfiguration+"] " +
				"by notifyUrl["+notifyUrl+"]");
		if (groupSynchroinzer == null) {
			groupSynchroinzer = new GroupSynchronizer();
			groupSynchroinzer.setCoAppName(coApp.getCoAppName());
			groupSynchroinzer.setConfiguration(newConfiguration);
			groupSynchroinzer.setSynchronizerName(SYNCHRONIZER_NAME);
			groupSynchroinzer.setCreatedTime(System.currentTimeMillis());
			groupSynchroinzer.setCreatedUser("admin");
			groupSynchroinzer.setUpdatedTime(System.currentTimeMillis());
			// newConfiguration always contains the non-empty prefix, so this test always chooses
			// "started"; the same holds in the update branch.
			if (!StringHelper.isEmpty(newConfiguration))
				groupSynchroinzer.setStatus("started");
			else
				groupSynchroinzer.setStatus("stopped");
			objectSynchronizerManager.addNew(groupSynchroinzer);
		} else {
			// An existing record keeps its creation fields; only the configuration, synchronizer
			// class, update time and status change before update.
			groupSynchroinzer.setConfiguration(newConfiguration);
			groupSynchroinzer.setSynchronizerName(SYNCHRONIZER_NAME);
			groupSynchroinzer.setUpdatedTime(System.currentTimeMillis());
			if (!StringHelper.isEmpty(newConfiguration))
				groupSynchroinzer.setStatus("started");
			else
				groupSynchroinzer.setStatus("stopped");
			objectSynchronizerManager.update(groupSynchroinzer);
		}
		// Success is logged with result 0, while the message text and the response both report
		// code 1.
		this.idsCtx.getLogManager().log("Agent通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式"+"成功", "SYSTEM",(byte) 4,
				clinetIP, ssoSessionId, 0,coAppName, null,
				"Agent启动时,通知IDS开通协作应用["+coAppName+"]的组织同步方式为Agent/Actor方式成功,返回响应码:"+1,
				LogUtil.getCaller());
		apiResponse.setCode(1);
		apiResponse.setDescription("true");
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
