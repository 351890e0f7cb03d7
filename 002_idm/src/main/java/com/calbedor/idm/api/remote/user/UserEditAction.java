/*
 * Handles a remote "userEdit" request: it finds the user by name, checks the submitted password
 * together with the client IP, then applies the request's fields to that user and saves them. A
 * copy taken before the edit is the "before" state, and both the update service and the change log
 * receive it with the edited user. Each failure step returns an error XML with its own negative
 * code, and success returns code 0.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.constant.ChangeLogConst;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 该接口提供用户信息编辑功能，在用户输入正确密码后，根据用户提交的信息做相关修改
 */
public class UserEditAction extends GenericAction {

	private static final Logger LOG = Logger.getLogger(UserEditAction.class);
	/** 服务名称 */
	private static final String SERVICE_NAME = "userEdit";
	
	/** 服务版本 */
	private static final String SERVICE_VERSION = "1.0";
	
    private static final String SERVICE_SCHEMA = "";
    

	public String doService(HttpServletRequest request) throws IdMException {
		String userName = getParameter(request,"userName");
		String password = getParameter(request,"password");
		// A null result means no such user, and the request ends with code -14 before any
		// authentication is tried.
		User user = this.idmServer.getModelService().getUIService().findUserByName(userName);
		if(user == null){//如果该用户不存在
			LOG.warn(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
			return super.getErrorResponseXML(-14 
					, new StringBuilder("用户:[").append(userName).append("]不存在！").toString()
					,UserEditAction.class);
		}
		//记录用户的IP地址,修改日志的时候需要使用的
		String clientIp = RequestUtil.getRemoteAddr(request,this.idmServer.getOriginalClientIPHttpHeaderToken());
		//验证用户信息
		try {
			// A false result and an IdMException both produce code -8, so the caller cannot tell a
			// wrong password from a failed check.
			if(!authUser("", userName, password,clientIp)){//如果用户认证失败
				return super.getErrorResponseXML(-8 
						, new StringBuilder("用户:[").append(userName).append("]认证失败！").toString()
						,UserQueryAction.class);
			}
		} catch (IdMException e) {
			LOG.error(new StringBuilder("auth user happen exception:").append(e.getMessage()).toString(),e);
			return super.getErrorResponseXML(-8
					,e.getMessage(),UserQueryAction.class);
		}
		User originUser;
		try {
			// The copy must be taken before the request is applied, so the old values survive for
			// the comparison made in the update and change-log calls.
			originUser = (User)user.clone();
		} catch (CloneNotSupportedException e1) {
			LOG.error(new StringBuilder("clone user happen exception, userName= [").append(userName).append("]!").toString(),e1);
			return super.getErrorResponseXML(-4 
					, new StringBuilder("克隆用户对象[")
					.append(user.toString() ).append("]发生异常！异常信息：")
					.append( e1.getMessage()).toString(),UserEditAction.class);
		}
		try {
			user = updateUserObjByRequestForUpdate(request,user);
		} catch (IdMException e) {
			// Codes 7002 and 7001 become -13 and -6, so a 7001 error is reported as -6; any other
			// code is passed on unchanged.
			int errCode = e.getErrCode();
			if(7002 == errCode){
				errCode = -13;
			}
			if(7001 == errCode){
				errCode = -6;
			}
			return super.getErrorResponseXML(errCode,e.getMessage(),UserEditAction.class);
		}
		idmServer.getModelService().getServiceContext().getUserService().updateUserAndFilter(originUser, user , getCoAppName(request));
		// The operator is given as "N/A" and the operator type as the co-application constant.
		idmServer.getModelService().getServiceContext().getChangeLogService().recordAttrChangeLog(originUser, user, "N/A", clientIp, this.getCoAppName(request), ChangeLogConst.OPERTORTYPE_COAPP);
		LOG.info(new StringBuilder("edit user information successfully!userName=[")
			.append(userName).append("]").toString());
		return getSimpleResponseXML(0 ,new StringBuilder("编辑用户[").append(userName).append("]信息成功！").toString());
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
