/*
 * Validates a proposed user name or email address for a remote caller, answering with code 0 when
 * the value is usable or with a negative error code. doService routes on checkName, ignoring case,
 * to checkUserName or checkEmail; any other name gets -6. User names pass three gates in order:
 * the reserved name admin, an existence lookup via isExist giving -13, then the validator
 * registered as validator_userName. Email addresses are checked only for format, by a new
 * EmailAttrValidator, and not for existing use.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.common.EmailAttrValidator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 该接口提供用户信息的有效性验证，可用于检查用户名、邮箱地址是否符合规范，是否已存在等情况。
 */
public class UserInfoVerifyAction extends GenericAction {

	private static final Logger LOG = Logger.getLogger(UserInfoVerifyAction.class);
	/** 服务名称 */
	private static final String SERVICE_NAME = "userInfoVerify";
	
	/** 服务版本 */
	private static final String SERVICE_VERSION = "1.0";
	
    /**
     * Unlike the other actions here, this schema names the two expected parameters, checkName and
     * checkValue.
     */
    private static final String SERVICE_SCHEMA = "checkName,checkValue";
	

	public String doService(HttpServletRequest request) throws IdMException {
		String checkName = getParameter(request,"checkName");
		String checkValue = getParameter(request,"checkValue");
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("verify user info，the checkName=[").append(checkName)
				.append("],checkValue=[").append(checkValue).append("]!").toString());
		}
		if("userName".equalsIgnoreCase(checkName)){
			return checkUserName(checkValue);
		}else if("email".equalsIgnoreCase(checkName)){
			return checkEmail(checkValue);
		}
		// Reached for any checkName other than the two handled, including null.
		LOG.error(new StringBuilder("not found the match checkName[").append(checkName).append("]!").toString());
		return getErrorResponseXML(-6 
				, new StringBuilder("非法检测，没有找到匹配的检查项[").append(checkName).append("]！").toString()
				, UserInfoVerifyAction.class);
	}

	/**
	 * 检测用户名信息
	 * @param userName
	 * @return
	 * @throws IdMException 
	 */
	private String checkUserName(String userName) throws IdMException {
		// The reserved-word test is exact and case-sensitive, so "Admin" moves on to the later
		// checks.
		if("admin".equals(userName)){
			return getErrorResponseXML(-6 
					, "用户名admin为保留字,不允许使用!", UserInfoVerifyAction.class);
		}
		// Existence is checked before format, so a name that already exists but is malformed
		// reports -13 rather than the validator's messages.
		if(isExist(userName)){
			return getErrorResponseXML(-13 
					, new StringBuilder("用户名[").append( userName).append("]已经存在！").toString()
					, UserInfoVerifyAction.class);
		}
		// Wraps the value with a key, an attribute name and a label for the validator. Any
		// non-empty message set becomes a -6 error whose text comes from getMessageString.
		ValidateItem item = new ValidateItem("User-uerName", "userName", "用户名", userName);
		ActionMessages messages = idmServer.getModelService().getValidatorMgr().getValidator("validator_userName").validate(item);
		if(!messages.isEmpty()){
			return getErrorResponseXML(-6 
					, messages.getMessageString(), UserInfoVerifyAction.class);
		}
		LOG.info(new StringBuilder("verify userName successfully!email=[").append(userName).append("]!").toString());
		return getSimpleResponseXML(0 ,
				new StringBuilder("用户名[").append(userName).append("]可用！").toString());
	}
	
	/**
	 * 通过用户名查询用户是否已经存在
	 * @param userName
	 * @return
	 * @throws IdMException
	 */
	private boolean isExist( String userName ) throws IdMException{
		// findByName is called with null as its second argument, and any non-null result counts as
		// existing.
		if(idmServer.getModelService().getServiceContext().getUserService().findByName(userName, null) != null){
			return true;
		}
		return false;
	}

	/**
	 * 检测邮箱地址是否合法么
	 * @param checkValue 邮箱地址
	 * @return
	 */
	private String checkEmail(String checkValue) {
		// The email item has no key, and the validator is created fresh on each call instead of
		// being fetched from the validator manager as the user-name validator is.
		ValidateItem item = new ValidateItem(null,"email","邮箱",checkValue);
		ActionMessages messages = new EmailAttrValidator().validate(item);
		if(messages.isEmpty()){
			LOG.info(new StringBuilder("verify email successfully!email=[").append(checkValue).append("]!").toString());
			return getSimpleResponseXML(0 ,new StringBuilder("邮箱[").append(checkValue).append("]可用！").toString());
		}
		LOG.error(new StringBuilder("the email[").append(checkValue).append("]is not valid!").toString());
		return getErrorResponseXML(-6 
				,messages.getMessageString(), UserInfoVerifyAction.class);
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
