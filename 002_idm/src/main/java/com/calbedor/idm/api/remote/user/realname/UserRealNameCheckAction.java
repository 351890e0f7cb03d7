/*
 * Tells a caller whether a given user has passed real-name verification. The caller must first
 * authenticate as that user with sourceName, userName and password. Only then is the real-name
 * authentication service asked through isPassed, and the answer comes back as code 12 for a
 * real-name user or 13 otherwise.
 */
package com.calbedor.idm.api.remote.user.realname;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserRealNameCheckAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserRealNameCheckAction.class);
	
	private static final String SERVICE_NAME = "userRealNameCheck";	
	private final static String SERVICE_VERSION = "1.0";		
	private final static String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException {
		// 获取请求参数
		String sourceName = this.getParameter(request, "sourceName");
		String userName = this.getParameter(request, "userName");
		String password = this.getParameter(request, "password");
		
		// The debug message lists the source and user names but not the password.
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("check user is or not realName :")
												.append("sourceName = [")
												.append(sourceName)
												.append("],")
												.append("userName=[")
												.append(userName)
												.append("]")
												.toString());
		}
		
		// A false result gives code -8; an IdMException from authUser is not caught here and
		// propagates out of doService, unlike in the user query action.
		if(!this.authUser(sourceName, userName, password, RequestUtil.getRemoteAddr(request,idmServer.getOriginalClientIPHttpHeaderToken()))) {
			return super.getErrorResponseXML(
					-8, 
					new StringBuilder("用户:[")
								.append(userName)
								.append("]认证失败！")
								.toString(), 
					UserRealNameCheckAction.class);
		}
		
		IRealNameAuthenticationService realNameAuthenticationService = idmServer.getModelService()
				.getServiceContext()
				.getRealNameAuthenticationService();
		
		boolean isRealNameUser = realNameAuthenticationService.isPassed(userName, sourceName);
		
		// Code 13 is the default and is replaced by 12 only when isPassed returns true.
		int code = 13;
		String msg = new StringBuilder("用户[").append(userName).append("]不是实名用户！").toString();
		
		if(isRealNameUser){
			code = 12;
			msg = new StringBuilder("用户[").append(userName).append("]是实名用户！").toString();
		}
		
		return super.getSimpleResponseXML(code, msg);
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
