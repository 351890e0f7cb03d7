/*
 * Handles the removeSSOSession call. It requires the managerRemoveSSOSession tag and looks up the
 * global session named by ssoId. It refuses the request when that session's user has minimum role
 * level 0, or when compareUserRoleLevel of that user against appLoginUserName returns 0 or more.
 * Otherwise it writes an audit entry, removes the session and replies with code 0. A bad tag
 * raises code -6 and every other refusal raises code -4.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.permission.manager.IRoleManager;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.session.ISSOSession;

import org.apache.log4j.Logger;

/**
 * 强制使指定会话的全局绑定单点登录令牌失效
 */
public class RemoveSSOSessionProcessor implements IAPIProcessor {
	
	private static final Logger LOG = Logger.getLogger(RemoveSSOSessionProcessor.class);
	
	/**
	 * The same string SSOSessionManagerServiceProcessor passes to the API server when forwarding.
	 */
	private static final String NAME = "removeSSOSession";
	private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveSSOSession";
	
	private IDSContext idsCtx;
	
	public RemoveSSOSessionProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String serviceTag = apiRequest.getParameter("manageServiceTag", null);
		LOG.info("manageServiceTag=[" + serviceTag + "]");
		
		// The tag is checked again even when the call arrives through the manager service, so a
		// direct call without it is refused; a null tag fails because equals is called on the
		// constant.
		if (!MANAGESERVICE_TAG_REMOVE.equals(serviceTag)) {
			LOG.error("not found the match manageServiceTag!the manageServiceTag=[" + serviceTag + "]");
			throw new IdMException(-6, "参数[" + serviceTag + "]不正确！");
		}
		
		String appLoginUserName = apiRequest.getParameter("appLoginUserName", null);
		String gSessionId = apiRequest.getParameter("ssoId", null);
		LOG.info("manager remove sSOSession info,appLoginUserName=[" + appLoginUserName + "],gSessionId" + gSessionId + "!");
		
		UIService service = idsCtx.getUIService();
	
		IRoleManager roleManager = idsCtx.getPermissionServer().getRoleManager();
		ISSOSession gSession = service.findGlobalSessionById(gSessionId);
		if (gSession == null) {
			LOG.info("manager remove sSOSession failed , as sSOSession" + gSessionId + "is not exist !");
			throw new IdMException(-4, "会话" + gSessionId + "不存在");
		}
		
		String userName = gSession.getLoginUserName();
		// A user whose minimum role level is 0 never has a session removed here, whatever the
		// caller's level.
		if (roleManager.getMinRoleLevelOfUser(userName) == 0) {
			LOG.info("manager remove user[" + userName + "] SSOSession failed , as user failure can not be a super administrator login session!");
			throw new IdMException(-4, "不能失效超级管理员的登录会话");
		}
		
		// Only a negative comparison gets through; an equal result of 0 is refused too.
		if (idsCtx.getServiceContext().getUserService().compareUserRoleLevel(userName, appLoginUserName) >= 0) {
			LOG.info("manager remove user[" + userName + "] SSOSession failed , as user the login session of the sibling role can not be invalid!");
			throw new IdMException(-4, "不能失效同级角色的登录会话");
		}
			
		// The audit entry is written before removal and records both the session's client IP and
		// the requester's IP.
		service.log((byte) 1,appLoginUserName,"强制注销用户" + gSession.getLoginUserName() + "在" + gSession.getClientIP() + "上的登录", apiRequest.getClientIP(), null);
		service.removeGlobalSessionById(gSessionId);
		LOG.info("manager remove sSOSession[" + userName + "]successfully!");
		apiResponse.setCode(0);
		apiResponse.setDescription("登录会话" + gSessionId + "已失效" +"!");
		return;
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	
}
