/*
 * Changes the stored password of a proxy-login binding. process needs proxyAppName and
 * proxyUserName and finds the app. It then lists mappings matching the proxy user, app,
 * default-binding flag and, if given, userName. When isAuth is true, the first match is checked
 * against oldProxyUserPwd. It then takes newProxyUserPwd in encrypted form and is saved back
 * through the account mapping manager.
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

import java.util.List;

import org.apache.log4j.Logger;

public class ResetProxyAccountPwdProcessor implements IAPIProcessor {
	private static final String NAME = "resetProxyAccountPwd";
	private static final Logger LOG = Logger.getLogger(ResetProxyAccountPwdProcessor.class);
	
	private IDSContext idsCtx;
	
	public ResetProxyAccountPwdProcessor(IDSContext idsContext) {
		this.idsCtx = idsContext;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String proxyUserName = apiRequest.getParameter("proxyUserName", "");
		String proxyAppName = apiRequest.getParameter("proxyAppName", "");
		// isAuth defaults to true, so callers must supply the old password unless they explicitly
		// turn the check off.
		boolean isAuth = apiRequest.getParameterAsBoolean("isAuth", true);
		String oldProxyUserPwd = apiRequest.getParameter("oldProxyUserPwd","");
		String newProxyUserPwd = apiRequest.getParameter("newProxyUserPwd", "");
		String userName = apiRequest.getParameter("userName", "");
		// This flag defaults to true and is always added to the filter, so a call that omits it
		// only finds default bindings.
		boolean isDefaultBindedUser = apiRequest.getParameterAsBoolean("isDefaultBindedUser", true);
		
		if (StringHelper.isEmpty(proxyAppName) ||
				StringHelper.isEmpty(proxyUserName)){
			LOG.warn("proxyAppName or proxyUserName = (" + proxyAppName + " , " + proxyUserName +") is null !");
			throw new IdMException(-6,"代理应用名，绑定用户名不允许为空！") ;
		}
		CoApp proxyApp = idsCtx.getCoAppManager().findCoAppByName(proxyAppName) ;
		if ( proxyApp == null ) {
			LOG.warn("proxy app [" + proxyAppName + "] is null , so return error response !");
			throw new IdMException(-14,"代理应用[" + proxyAppName + "]不存在！");
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("proxyLoginUserNameValue", proxyUserName);
		sf.addEqCondition("proxyAppId", proxyApp.getCoAppId());
		sf.addEqCondition("defaultBindedUser", isDefaultBindedUser);
		if (StringHelper.isNotEmpty(userName)) {
			sf.addEqCondition("userName", userName);
		}
		List<AccountMapping> proxyMappings = idsCtx.getAccountMappingManager().list(sf);
		
		if (proxyMappings == null ||
				proxyMappings.size() == 0) {
			LOG.warn("query proxy account mapping is null or size is zero by sf = [" + sf +"]");
			throw new IdMException( -14,"绑定关系不存在，无法重置！");
		}
		
		// If several mappings match, only the first is updated, e.g. the same proxy user bound to
		// two users when userName is omitted.
		AccountMapping proxyAccountMapping = proxyMappings.get(0) ;
		if (proxyAccountMapping == null) {
			throw new IdMException( -14,"不存在满足条件的绑定关系，无法重置！");
		}

		
		String proxyUserPwd = proxyAccountMapping.getProxyLoginPasswordValueAndDecrypt();
		
		// The stored password is decrypted and compared as plain text; the check is skipped when
		// it is empty, so a binding without a password can be reset without an old one.
		if (isAuth && 
				StringHelper.isNotEmpty(proxyUserPwd) &&
				!proxyUserPwd.equals(oldProxyUserPwd)) {
			LOG.warn("auth proxy user [" + proxyUserName + "] pwd failed !");
			throw new IdMException(-8,"原始密码错误！") ;
		}
		// The new password is validated after the old one, so a wrong old password is reported
		// before an empty new one.
		if (StringHelper.isEmpty(newProxyUserPwd)) {	
			LOG.warn("to reset proxy binder user pwd failed , new pwd is empty !");
			throw new IdMException(-6,"新密码不允许为空！") ;
		}
		
		proxyAccountMapping.setProxyLoginPasswordValueAndEncrypt(newProxyUserPwd); 
		String messageInfo = "重置[" + proxyUserName +"]代理登录绑定账号密码成功！";
		// Update failures are rethrown as -4 with the original message.
		try {
			idsCtx.getAccountMappingManager().updateAccountMapping(proxyAccountMapping);
		} catch (IdMException e) {
			LOG.error("failed to update proxyMapping [" + proxyAccountMapping + "]" , e) ;
			throw new IdMException(-4,e.getMessage()) ;
		}
		apiResponse.setCode(0);
		apiResponse.setDescription(messageInfo);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
