/*
 * Lists the proxy-login account bindings of one proxy application. process requires proxyAppName
 * and resolves it to an app. It then builds an equality filter on the app id plus each optional
 * parameter that is non-empty. It returns the matching mappings together with the app under the
 * properties "accountMappings" and "proxyApp".
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 查询代理应用的代理登录绑定列表
 * 
 */
public class QueryProxyAccountMappingsProcessor implements IAPIProcessor {
	private static final Logger logger = Logger
			.getLogger(QueryProxyAccountMappingsProcessor.class);

	private static final String NAME = "queryProxyAccountMappings";

	private IDSContext idsCtx = null;

	public QueryProxyAccountMappingsProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		// Optional parameters default to "" so the isNotEmpty checks below skip them; only
		// non-empty values narrow the search.
		String userName = apiRequest.getParameter("userName", "");
		String proxyAppName = apiRequest.getParameter("proxyAppName", "");
		String proxyUserName = apiRequest.getParameter("proxyUserName", "");
		String displayName = apiRequest.getParameter("displayName", "");
		String isDefaultBindedUserStr = apiRequest.getParameter("isDefaultBindedUser", "");

		// proxyAppName 必须传入，所以必须对它进行参数验证。
		if (StringHelper.isEmpty(proxyAppName)) {
			logger.error("to query proxy account mapping failed , proxyAppName is empty !");
			throw new IdMException(-6, "代理应用名不允许为空");
		}
		// 对于代理登录总是代理应用，所以需要从应用的服务里面返回对应的代理应用。
		CoApp proxyApp = idsCtx.getServiceContext().getCoAppService()
				.findCoAppByName(proxyAppName);
		if (proxyApp == null) { // 查询的代理应用不存在
			logger.error("to query proxy account mapping failed , proxy app is null !");
			throw new IdMException(-14, "代理应用[" + proxyAppName + "]不存在");
		}

		// The proxyAppId condition is added in every case, so the query never returns bindings of
		// other applications.
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("proxyAppId", proxyApp.getCoAppId());
		if (StringHelper.isNotEmpty(userName)) { // 用户名
			sf.addEqCondition("userName", userName);
		}
		if (StringHelper.isNotEmpty(proxyUserName)) { // 代理用户名
			sf.addEqCondition("proxyLoginUserNameValue", proxyUserName);
		}
		if (StringHelper.isNotEmpty(displayName)) { // 代理用户的显示名
			sf.addEqCondition("displayName", displayName);			
		}
		// The flag arrives as a string and is converted with StringHelper.parseBoolean before
		// matching defaultBindedUser.
		if (StringHelper.isNotEmpty(isDefaultBindedUserStr)) { // 是否默认绑定用户
			sf.addEqCondition("defaultBindedUser", 
					StringHelper.parseBoolean(isDefaultBindedUserStr));	
		}

		if (logger.isDebugEnabled()) {
			logger.debug("to query proxy account Mapppings sf = [" + sf + "]");
		}

		List<AccountMapping> mappings = idsCtx
				.getAccountMappingManager().list(sf);
		// The result list is not checked, so zero matches still produce code 0 rather than an
		// error.
		apiResponse.setCode(0);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("accountMappings", mappings);
		properties.put("proxyApp", proxyApp);
		
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
