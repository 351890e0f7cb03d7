/*
 * Handles a remote request that links a user to an account name in a collaboration application.
 * doService reads userName, coAppName and coUserName and hands them to the user-mapping manager's
 * addUserMapping. A false result gives error code -4 and true gives a simple response with code 0.
 * The overridden getters supply this service's name, version and empty schema.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 添加用户信息与协作应用信息之间的映射
 */
public class UserAddMappingAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserAddMappingAction.class);
	/** 服务名称 */
	private static final String SERVICE_NAME = "addMapping";
	
	/** 服务版本 */
	private static final String SERVICE_VERSION = "1.0";
	
    private static final String SERVICE_SCHEMA = "";
    

	public String doService(HttpServletRequest request) throws IdMException {
		// The three parameters are not trimmed or checked for emptiness here; they reach
		// addUserMapping exactly as read from the request.
		String userName = getParameter(request,"userName");
		String coAppName = getParameter(request,"coAppName");
		String coUserName = getParameter(request,"coUserName");
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("manager add user and coApp mapping,userName=[").append(userName)
				.append("],coAppName=[").append(coAppName).append("],coUserName=[")
				.append(coUserName).append("]!").toString());
		}
		// Only the boolean result picks the response. An IdMException thrown by the manager
		// propagates out of doService instead of becoming the -4 response.
		if(!idmServer.getModelService().getUserMappingManager().addUserMapping(userName, coAppName, coUserName)){
			LOG.error(new StringBuilder("add [").append(userName).append("] and [")
				.append(coAppName).append("] mapping happen exception!").toString());
			return getErrorResponseXML(-4 
					,new StringBuilder("用户[").append( userName ).append("]与协作应用[")
					.append(coAppName).append("]信息的映射关系添加失败！").toString() , UserAddMappingAction.class);
		}
		// The success log repeats all three values so that a mapping can be traced back to its
		// request.
		LOG.info(new StringBuilder("manager add user mapping successfully!userName=[").append(userName)
			.append("],coAppName=[").append(coAppName).append("],coUsername=[")
			.append(coUserName).append("]!").toString());
		return getSimpleResponseXML(0 
				,new StringBuilder("用户[").append( userName ).append("]与协作应用[")
				.append(coAppName).append("]信息的映射关系添加成功！").toString() );
	}
	
	@Override
	protected String getSequenceId() {
		// this interface no need input data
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
