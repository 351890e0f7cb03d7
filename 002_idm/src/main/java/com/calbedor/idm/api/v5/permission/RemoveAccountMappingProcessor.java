/*
 * Deletes proxy account bindings that match the given criteria. process requires at least one of
 * userName, proxyAppName, proxyUserName or displayName. Each non-empty one becomes an equality
 * condition, and every mapping matching the filter is deleted. The number removed is logged as an
 * app event and returned as the result string.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 移除代理账号绑定关系
 * 
 */
public class RemoveAccountMappingProcessor implements IAPIProcessor{
	private static final Logger logger = Logger
			.getLogger(RemoveAccountMappingProcessor.class);
	
	private static final String NAME = "removeProxyAccountMapping";
	
	private IDSContext idsCtx ;
	
	public RemoveAccountMappingProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx ;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String userName = apiRequest.getParameter("userName", "");
		String proxyAppName = apiRequest.getParameter("proxyAppName", "");
		String proxyUserName = apiRequest.getParameter("proxyUserName", "");
		String displayName = apiRequest.getParameter("displayName", "");
		
		// With all four empty, sf would have no conditions at all; the call is refused with -6
		// instead.
		if (StringHelper.isEmpty(userName) &&
				StringHelper.isEmpty(proxyAppName) &&
				StringHelper.isEmpty(proxyUserName) && 
				StringHelper.isEmpty(displayName)) {
			logger.error("userName , proxyAppName , proxyUserName , displayName =(" +
					userName +" , " + proxyAppName +  " , " + proxyUserName + " , " + displayName + ")");
			throw new IdMException(-6,"未指明移除映射条件");
		}
		
		SearchFilter sf = new SearchFilter();
		if (StringHelper.isNotEmpty(userName)) {
			sf.addEqCondition("userName", userName);
		}
		if (StringHelper.isNotEmpty(proxyAppName)) {
			CoApp coApp = idsCtx.getServiceContext().getCoAppService().findCoAppByName(proxyAppName);
			// An unknown proxyAppName becomes proxyAppId -1 instead of dropping the condition, so
			// the app restriction is kept rather than widened to every app.
			sf.addEqCondition("proxyAppId", coApp == null ? -1 :coApp.getCoAppId());
		}
		if (StringHelper.isNotEmpty(proxyUserName)) {
			sf.addEqCondition("proxyLoginUserNameValue", proxyUserName);
		}
		if (StringHelper.isNotEmpty(displayName)) {
			sf.addEqCondition("displayName", displayName);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("to remove account Mappping sf = [" + sf +"]");
		}
		
		int count = 0 ;
		// A failed delete is rethrown with code -4, keeping the message but replacing the original
		// code.
		try {
			count = idsCtx.getAccountMappingManager().deleteAccountMappingByFilter(sf);
		} catch (IdMException e) {
			logger.error("to remove account mapping failed !", e);
			throw new IdMException(-4,e.getMessage()) ;
		}
		idsCtx.getLogManager().logAppEvent("移除代理账号绑定映射", "", apiRequest.getCoAppName(), 0, 
				"移除代理账号绑定映射成功，总共移除[" + count + "条记录！");
		apiResponse.setCode(0);
		apiResponse.setDescription("移除账号映射成功！");
		// The result is the deleted count as a string, e.g. "3", or "0" when nothing matched.
		apiResponse.setResult( count + "");
	}
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
