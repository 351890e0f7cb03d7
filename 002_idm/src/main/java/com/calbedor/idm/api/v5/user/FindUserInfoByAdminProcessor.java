/*
 * Answers an administrative user lookup. It reads the user name, an optional source name and a
 * semicolon-separated list of proxy application names from the request, then resolves the user and
 * the calling application. The response properties map carries the user keyed to the attributes
 * the calling application may read through the API, and the user's group ids as a string. When
 * proxy names are given, it also carries a map of stored proxy login credentials. process builds
 * the first two entries, then hands the same map to buildProxyCoAppProperties, which adds the
 * third only when each lookup on its path yields data.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 返回用户信息（管理后台权限）.<br>
 * <b>NOTE:</b>
 * 1、在请求参数中指定 {@link IAPIRequest#getCoAppName()}，
 * 可以得到当前用户在该协作应用中可得的属性列表<br>
 * 
 */
public class FindUserInfoByAdminProcessor implements IAPIProcessor {
	/**
	 * Shared context from which every service and manager used here is fetched; set once in the
	 * constructor.
	 */
	private IDSContext idsCtx;
	
	private static final Logger LOG = Logger.getLogger(FindUserInfoByAdminProcessor.class);

	/**
	 * Service name returned by getServiceName, by which this processor is identified.
	 */
	private static final String NAME = "userQueryForManage";

	public FindUserInfoByAdminProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// sourceName defaults to null rather than empty and is passed unchanged to the user
		// lookup.
		String sourceName = apiRequest.getParameter(
				"sourceName", null);
		String userName = apiRequest.getParameter("userName",
				"");
		String qProxyAppNames = apiRequest.getParameter("qProxyAppNames", "");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("manager query user information,sourceName=[" + sourceName
					+ "],userName=[" + userName + "], qProxyAppNames["
					+ qProxyAppNames + "]!");
		}

		// The application is found from the name the request itself carries, not from a parameter,
		// and before the user name is checked.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(
				apiRequest.getCoAppName());
		// An empty user name is rejected with code -6 before any user lookup runs.
		if (StringHelper.isEmpty(userName)) {
			throw new IdMException(-6, "用户名["+userName+"]不允许为空");
		}
		
		User user = idsCtx.getServiceContext().getUserService().findByName(
				userName, sourceName);

		if (user == null) {
			LOG.warn("the user[" + userName + "]is not exist!");
			throw new IdMException(-14, "用户不存在，用户名[" + userName + "]");
		}
		
		// A null or empty result only logs a warning below and is still placed in the response.
		List<CustomField> allowedAttributeList = idsCtx.getUserGatewayManager()
							.listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);

		if (allowedAttributeList == null || allowedAttributeList.size() == 0) {
			LOG.warn("get allowedAttributeList["+allowedAttributeList+"] is empty by coApp[" + coApp.getCoAppName() + "]!");
		}

		String groupIdsStr = idsCtx.getServiceContext().getGroupService().getGroupIdsAsString(user);

		// buildProperties by adding user,allowedAttributeList
		Map<User, List<CustomField>> userInfos = new HashMap<User, List<CustomField>>();

		// The map holds exactly one entry, pairing this user with its readable attribute list.
		userInfos.put(user, allowedAttributeList);

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("user", userInfos);
		properties.put("groupIdsStr", groupIdsStr);
		// Called last so it can add proxyMap to the same properties map before the response
		// receives it.
		buildProxyCoAppProperties(userName, qProxyAppNames, properties);
		apiResponse.setProperties(properties);
	}
	
	/**
	 * 构建代理协作应用所需的信息.
	 * @param userName
	 * @param qProxyAppNames 
	 * @param properties
	 * @throws IdMException
	 */
	private void buildProxyCoAppProperties(String userName, String qProxyAppNames, Map<String, Object> properties) throws IdMException {
		// No proxy names means no proxyMap key at all in the response, rather than an empty map.
		if(StringHelper.isEmpty(qProxyAppNames)) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("get qProxyAppNames["+qProxyAppNames+"] is empty!");
			}
			return ;
		}
		
		// For example "appA;appB" gives {"appA","appB"}, which becomes the IN list of the
		// application sub-query.
		String[] qProxyAppNamesArray = StringHelper.split(qProxyAppNames, ";");
		
		// 2、查询是否存在代理登录应用
		if(!idsCtx.getCoAppManager().hasProxyLoginCoApp()) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("there is no proxyCoApps, so need not to build by qProxyAppNames["+qProxyAppNames+"]");
			}
			return ;
		}
		
		// 3、查询默认绑定用户
		List defaultAccountMappings = listDefaultProxyMappings(userName, qProxyAppNamesArray);
		
		if(defaultAccountMappings==null||defaultAccountMappings.size()==0) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("get defaultAccountMappings["+defaultAccountMappings+"] is empty by qProxyAppNames["+qProxyAppNames+"]");
			}
			return ;
		}
		
		AccountMapping accountMapping;
		Map<String, String> proxyMap = new HashMap<String, String>();
		String proxyLoginUserNameValue;
		String proxyLoginPasswordValue;
		// Keys follow IDSEXT_<app name>_userName and IDSEXT_<app name>_password, so a mapping for
		// appA yields IDSEXT_appA_userName and IDSEXT_appA_password. A mapping whose proxy
		// application id no longer resolves is skipped, and a later mapping for the same
		// application overwrites earlier values.
		for (int i=0; i<defaultAccountMappings.size(); i++) {
			accountMapping = (AccountMapping)defaultAccountMappings.get(i);
			proxyLoginUserNameValue = accountMapping.getProxyLoginUserNameValue();
			proxyLoginPasswordValue = accountMapping.getProxyLoginPasswordValueAndDecrypt();
			CoApp proxyCoApp = idsCtx.getCoAppManager().findCoAppById(accountMapping.getProxyAppId());
			if(proxyCoApp==null) {
				LOG.warn("get proxyCoApp is null by id["+accountMapping.getProxyAppId()+"]");
				continue;
			}
			String proxyAppName = proxyCoApp.getCoAppName();
			proxyMap.put("IDSEXT_"+proxyAppName+"_userName", proxyLoginUserNameValue);
			proxyMap.put("IDSEXT_"+proxyAppName+"_password", proxyLoginPasswordValue);
			if(LOG.isDebugEnabled()) {
				// only the keys are logged, the map holds decrypted passwords
				LOG.debug("get proxyMap keys["+proxyMap.keySet()+"] by proxyAppName["+proxyAppName+"], accountMapping["+accountMapping+"]");
			}
		}
		
		// Stored even when every mapping was skipped, in which case the map is empty.
		properties.put("proxyMap", proxyMap);
	}
	
	/**
	 * 获取默认绑定的代理账号.
	 * @param userName
	 * @param qProxyAppNamesArray
	 * @return
	 * @throws IdMException
	 */
	private List listDefaultProxyMappings(String userName, String[] qProxyAppNamesArray) throws IdMException {
		// Selects mappings flagged as default-bound to this user name whose proxyAppId is among
		// the coAppId values of the applications named in the array.
		SearchFilter sf = SearchFilter.newSearchFilter(
				0, -1);
		sf.addEqCondition("defaultBindedUser", true);
		sf.addEqCondition("userName", userName);
		SearchFilter sf2 = SearchFilter.newSubSearchFilter(CoApp.class, "coAppId");
		sf2.addCondition("in", "coAppName", qProxyAppNamesArray);
		sf.addCondition("in", "proxyAppId", sf2);
		List defaultAccountMappings = idsCtx.getAccountMappingManager().list(sf);
		if(LOG.isDebugEnabled()) {
			LOG.debug("get defaultAccountMappings["+defaultAccountMappings+"] by qProxyAppNamesArray["+qProxyAppNamesArray+"]");
		}
		
		return defaultAccountMappings;
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
