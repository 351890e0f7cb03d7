/*
 * Registers a new user from a remote request and reports the outcome as XML. The request is turned
 * into a User, passed through the gateway field transfer for the calling co-app, then handed to
 * the register service with the group "EveryOne"; the integer it returns picks the reply.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserRegisterAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserRegisterAction.class);
	
	private static final String SERVICE_NAME = "userRegister";
	private final static String SERVICE_VERSION = "1.0";		
	private final static String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException {
		User newUser = null;
		try {
			// 1 request转化成User
			newUser = createUserObjByRequestForAdd(request);
		}catch(IdMException e){
			// Only errors 7002 and 7001 are remapped, to -13 and -6 respectively; any other error
			// code from the conversion is sent back unchanged.
			int errorCode = e.getErrCode();
			
			if(7002 == errorCode){
				errorCode = -13;
			}
			
			if(7001 == errorCode){
				errorCode = -6;
			}
			
			return super.getErrorResponseXML(errorCode,
					e.getMessage(),	UserRegisterAction.class);
		}	
		
		// The name is taken before the transfer, so the reply messages use the name as parsed from
		// the request.
		String userName = newUser.getUserName();
		
		// 2 字段转换
		newUser = idmServer.getModelService().getUserGatewayManager()
							.transfer(newUser, "coApp",
											   getCoAppName(request),
											   "apiRead");

		// 3 RegService注册
		// 默认注册到EveryOne组
		String strResponseDesc = null;	
		int iRet = idmServer.getModelService()
							.getServiceContext()
							.getRegisterService()
							.register(newUser, "EveryOne");		
		
		// Codes 1009, 1006 and 1007 all count as success and differ only in message: plain
		// success, success awaiting administrator review, and success that needs activation before
		// login; every other code goes to the error branch.
		if( iRet == 1009){
			strResponseDesc = new StringBuilder("注册用户[").append(userName)
                    .append("]成功!").toString();
		}else if( iRet == 1006){
			strResponseDesc = new StringBuilder("注册用户[").append(userName)
                    .append("]成功!需要等待管理员审核!").toString();
		}else if( iRet == 1007){
			strResponseDesc = new StringBuilder("注册用户[").append(userName)
					.append("]成功!需要激活后才能登录!").toString();
		}else{
			if(iRet == -4){
				iRet = -4;
			}			
			
			return getErrorResponseXML(iRet,
					new StringBuilder("注册用户[").append(userName).append("]失败！").toString(),
					UserRegisterAction.class);
		}
	
		LOG.info(new StringBuilder("user register successfully!")
							.append("userName=[").append(newUser.getUserName())
							.append("]!").toString());
		
		// The success code itself is sent back, e.g. 1006 together with the review message.
		return super.getSimpleResponseXML(iRet, strResponseDesc);
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}


	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}


	@Override
	protected String getSequenceId() {
		return "";
	}
	

}
