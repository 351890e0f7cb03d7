/*
 * Checks a user's credentials for a remote caller and answers with a code: 0 on success, -14 when
 * the user name is unknown, and -8 when authentication fails or throws. doService first looks the
 * user up by name, so an unknown name never reaches authUser. It then passes source, name,
 * password and the caller's address to the inherited authUser. An IdMException from authUser is
 * logged and its message returned as the -8 text, while a false result gets a fixed failure text.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 用户认证接口
 */
public class UserAuthAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserAuthAction.class);
	/** 服务名称 */
	private static final String SERVICE_NAME = "userAuth";
	
	/** 服务版本 */
	private static final String SERVICE_VERSION = "1.0";
	
    private static final String SERVICE_SCHEMA = "";
    

	public String doService(HttpServletRequest request) throws IdMException {
		// None of the three parameters is trimmed, so the name used for the lookup is exactly the
		// one sent.
		String userName = getParameter(request,"userName");
		String password = getParameter(request,"password");
		String sourceName = getParameter(request ,"sourceName");
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("user auth ,sourceName=[").append(sourceName)
				.append("] ,userName=[").append(userName).append("]!").toString());
		}
		//检查用户是否存在
		User user = idmServer.getModelService().getUIService().findUserByName(userName);
		if(user == null){//如果该用户不存在
			LOG.warn(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
			return super.getErrorResponseXML(-14 
					, new StringBuilder("用户:[").append(userName).append("]不存在！").toString()
					,UserAuthAction.class);
		}
		boolean isOK = false ;
		try {
			// The remote address is resolved with the server's original-client-IP header token,
			// the same way as in QUserApplicationsAction.
			isOK = authUser(sourceName, userName, password,RequestUtil.getRemoteAddr(request,idmServer.getOriginalClientIPHttpHeaderToken()));
		} catch (IdMException e) {
			LOG.error(new StringBuilder("auth user happen exception:").append(e.getMessage()).toString(),e);
			return super.getErrorResponseXML(-8
					,e.getMessage(),UserAuthAction.class);
		}
		if(isOK){
			return getSimpleResponseXML(0 ,new StringBuilder("用户[").append(userName).append("]认证通过!").toString());
		}else{
			// This debug call has no isDebugEnabled guard, so the message string is built on every
			// failed authentication.
			LOG.debug(new StringBuilder("the user[").append(userName).append("]authentication failed!").toString());
			return getErrorResponseXML(-8 
				, new StringBuilder("用户[").append(userName).append("]认证失败！").toString()
				,UserAuthAction.class);
		}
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
