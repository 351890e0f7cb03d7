/*
 * Looks up one user by name and source for a management caller and returns that user as XML,
 * together with the user's direct groups. The user first passes through the user gateway's
 * "apiRead" transfer for the calling co-app. The order in doService matters: a missing user gives
 * an empty response before the co-app is checked, and an unknown co-app then gives error -14. The
 * remaining methods only report fixed service type, version and schema values to GenericAction.
 */
package com.calbedor.idm.api.remote.manage.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.api.remote.user.UserQueryAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserQueryForManageAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserQueryForManageAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "userQueryForManage";
	//服务版本号
	private static final String SERVICE_VERSION="1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA="userName";
	public String doService(HttpServletRequest request) throws IdMException {
		String sourceName = getParameter(request, "sourceName");
		String userName = getParameter(request, "userName");
		if(LOG.isDebugEnabled()) {
			LOG.debug("manager query user information,sourceName=[" + sourceName + "],userName=[" + userName + "]!");
		}
		//查询用户信息
		User user =  idmServer.getModelService().getUserManager().findByName(userName, sourceName);
		//根据协作应用名称过滤
		if(user != null){
			// The transfer is filtered by the co-app name taken from the request. If it returns
			// null, the next check treats the user as missing.
			user =  idmServer.getModelService().getUserGatewayManager().transfer(user, "coApp", getCoAppName(request), "apiRead");
		}
		if(user == null) {
			LOG.warn("the user[" + userName + "]is not exist!");
			// Because this return comes first, an unknown user gets an empty response even when
			// the co-app name is also unknown.
			return super.getEmptyResponseXML();
		}
		//查询协作应用名是否存在
		CoApp coApp =  idmServer.getModelService().getCoAppManager().findCoAppByName(getCoAppName(request));
		if(coApp == null) {
			LOG.info("[Remoet API] coAppName [" + getCoAppName(request) + "] is not exist in IDS Server");
			// Error code -14 marks a co-app name that has no CoApp record.
			return super.getErrorResponseXML(-14, "协作应用:["+getCoAppName(request)+"]不存在！",UserQueryAction.class);
		}
		//查询其所属的直属组，如果存在的话
		List groups = idmServer.getModelService().getServiceContext().getGroupService()
				  						   	    .listDirectGroupsByUser(user);
		// The user, the co-app and the direct groups all feed the inherited builder, which
		// produces the root element of the response.
		return getResponseXML(createUserResponseAndFilter(user,coApp,groups).getRootElement());
	}
	@Override
	protected String getSequenceId() {
		return "";
	}
	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}
	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}
	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
}
