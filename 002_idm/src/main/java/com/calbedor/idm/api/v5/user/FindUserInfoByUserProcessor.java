/*
 * Answers a user lookup made with the user's own credentials. It finds the user by name and
 * source, then authenticates the supplied password through the login controller for the calling
 * application and client IP. It then checks that the calling application exists. The response gets
 * code 0 and properties holding the authenticated user keyed to the attributes the application may
 * read through the API, plus the user's group ids as a string. Each failure stops with an
 * IdMException: -14 for an unknown user or application, -8 for failed authentication.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 返回用户信息（当前用户权限）.<br>
 * <b>NOTE:</b>
 * 1、在请求参数中指定 {@link IAPIRequest#getCoAppName()}，
 * 可以得到当前用户在该协作应用中可得的属性列表<br>
 */
public class FindUserInfoByUserProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(FindUserInfoByUserProcessor.class);

	private static final String NAME = "userQuery";

	public FindUserInfoByUserProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String sourceName = apiRequest.getParameter(
				"sourceName", "");
		String userName = apiRequest.getParameter("userName",
				"");
		String password = apiRequest.getParameter("password", "");
		

		if (LOG.isDebugEnabled()) {
			LOG.debug("query user information,sourceName=[" + sourceName
					+ "],userName=[" + userName + "]!");
		}
		
		
		User user = null;
		// 1 get user
		user = idsCtx.getServiceContext().getUserService().findByName(userName,
				sourceName);
		
		if (user == null) {
			LOG.warn("the user[" + userName + "]is not exist!");

			throw new IdMException(-14, "用户不存在，用户名[" + userName + "]");
		}
		
		IAuthnResult result = null;
		try{
			IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, sourceName,
					apiRequest.getCoAppName(), apiRequest.getClientIP(),"");
			
			// Any IdMException from authentication is logged and replaced by code -8, so the
			// caller never sees the original code.
			result = idsCtx.getLoginController().authenticate(authRequest);
		}catch(IdMException e){
			LOG.error("auth user happen exception:" + e.getMessage(),e);
			throw new IdMException(-8,"用户:["+userName+"]认证失败！");
		}
		
		// The user from the authentication result replaces the one found by name, and this is the
		// object whose attributes and groups are returned.
		user = (User)result.getUser();
		
		// 2 验证当前协作应用
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(
				apiRequest.getCoAppName());

		if (coApp == null) {
			LOG.info("[Remoet API] coAppName [" + apiRequest.getCoAppName()
					+ "] is not exist in IDS Server");
			throw new IdMException(-14, "协作应用:[" + apiRequest.getCoAppName()
					+ "]不存在！");
		}
		
		LOG.debug("query user information successfully!sourceName=[" + sourceName
				+ "],userName=[" + userName + "]!");

		// 3 获取协作应用允许性的属性
		List<CustomField> allowedAttributeList = idsCtx
				.getUserGatewayManager().listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);

		// A null or empty attribute list only logs a warning; the user is still returned with that
		// list.
		if (allowedAttributeList == null || allowedAttributeList.size() == 0) {
			LOG.warn("get allowedAttributeList["+allowedAttributeList+"] is empty by coApp[" + coApp.getCoAppName() + "]!");
		}

		String groupIdsStr = idsCtx.getServiceContext().getGroupService()
				.getGroupIdsAsString(user);

		// buildProperties by adding user,allowedAttributeList
		Map<User, List<CustomField>> userInfos = new HashMap<User, List<CustomField>>();

		userInfos.put(user, allowedAttributeList);

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("user", userInfos);
		properties.put("groupIdsStr", groupIdsStr);
		// Code 0 is set only after every check above has passed.
		apiResponse.setCode(0);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
