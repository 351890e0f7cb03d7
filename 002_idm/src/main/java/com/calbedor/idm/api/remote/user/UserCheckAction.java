/*
 * Tells a remote caller whether a proposed user name or nickname is free. doService reads
 * checkName and checkValue, picks checkUserName or checkNickName, and turns the returned
 * ServiceResult into a simple response carrying its code and text. Both checks first run
 * ValidateNameValue, which rejects empty, padded, too short or too long values with code 1101.
 * They then query storage: user names through the user service's existence test, and nicknames
 * through a SearchFilter on the user manager. Code 1100 means available, while 1101 covers taken
 * names, invalid format and lookup errors alike.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.api.remote.ServiceResult;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 用户帐号检测
 */
public class UserCheckAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(UserCheckAction.class);
	/** 服务名称 */
	private static final String SERVICE_NAME = "userCheck";

	/** 服务版本 */
	private static final String SERVICE_VERSION = "1.0";
	
	private static final String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException {
		IDSContext idsCtx = idmServer.getModelService();
		String checkName = getParameter(request,"checkName");
		String checkValue = getParameter(request, "checkValue");
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("check user info，the checkName=[").append(checkName)
				.append("],checkValue=[").append(checkValue).append("]!").toString());
		}
		// result stays null when checkName matches neither branch, which leads to the -6 error
		// below.
		ServiceResult result = null;
		
		if(StringHelper.isEmpty(checkName)){
			return getErrorResponseXML(-6, "非法检测", UserCheckAction.class);
		}
		
		// userName is matched ignoring case, but nickName must match exactly, so "NickName" ends
		// in the -6 error.
		if("userName".equalsIgnoreCase(checkName)){
			result = checkUserName(checkValue, idsCtx);
		}else if("nickName".equals(checkName)){
			result = checkNickName(checkValue, idsCtx);
		}
		
		if(result == null){
			return getErrorResponseXML(-6, "非法检测", UserCheckAction.class);
		}
		
		return getSimpleResponseXML(result.getCode(), result.getInfo());
	}

	/**
	 * 检测用户名
	 * @param checkValue
	 * @param idsCtx
	 * @return 1100：用户名可用 ；1101：用户名已经存在
 	 */
	private ServiceResult checkUserName(String checkValue, IDSContext idsCtx){
		// Format failures return before any storage lookup is made.
		ServiceResult svcResult = ValidateNameValue(checkValue, "用户名");
		if(svcResult != null){ //判断用户名的格式
			return svcResult;
		}
		try {
			if(idsCtx.getServiceContext().getUserService().isUserExists(checkValue)){
				return new ServiceResult(1101,"用户名已经存在");
			}
		} catch (IdMException e) {
			if(LOG.isDebugEnabled()){
				LOG.debug(e);
			}
			// A lookup error is reported as 1101 with the exception message, so by code alone it
			// looks the same as a taken name.
			return new ServiceResult(1101,new StringBuilder("Exception:").append(e.getMessage()).toString());
		}
		
		return new ServiceResult(1100,"用户名可用");
	}
	
	/**
	 * 检测用户昵称
	 * @param checkValue
	 * @param idsCtx
	 * @return 1100：用户昵称可用；1101：用户昵称已经存在
 	 */
	private ServiceResult checkNickName(String checkValue, IDSContext idsCtx){
		ServiceResult svcResult = ValidateNameValue(checkValue, "用户昵称");
		if(svcResult != null){
			return svcResult;
		}
		SearchFilter sf = new SearchFilter();
		// ValidateNameValue has already rejected empty values, so at this point the condition is
		// always added.
		if(!StringHelper.isEmpty(checkValue)){
			sf.addCondition("=", "nickName", checkValue);
		}
		try {
			List userList = idsCtx.getUserManager().findByFilter(sf);
			// Any match at all means the nickname is taken; a null list counts as no match.
			if(userList != null && userList.size() > 0){
				return new ServiceResult(1101,"昵称已经存在");
			}
		} catch (IdMException e) {
			if(LOG.isDebugEnabled()){
				LOG.debug(e);
			}
			return new ServiceResult(1101,new StringBuilder("Exception:").append(e.getMessage()).toString());
		}
		return new ServiceResult(1100,"用户昵称可用");
	}
	
	/**
	 * 验证用户名信息或者用户昵称信息
	 * @param checkValue 要检测的用户名 或 昵称
	 * @param name 检测名称 主要用于提示信息 "用户名"，"用户昵称"
	 * @return
	 */
	private ServiceResult ValidateNameValue(String checkValue , String name){
		if(StringHelper.isEmpty(checkValue)){
			return new ServiceResult(1101,new StringBuilder("请输入").append(name).toString());
		}
		// Leading or trailing whitespace makes trim shorten the string. For example, " bob" has
		// length 4 but trims to length 3, so it is rejected here.
		if(checkValue.length() != checkValue.trim().length()){
			return new ServiceResult(1101,new StringBuilder(name).append("不能含有空格").toString());
		}
		// Lengths count UTF-16 chars, and the accepted range is 3 to 15 inclusive: "abc" passes
		// and a 16-char value fails.
		if(checkValue.length() < 3 ){
			return new ServiceResult(1101,"不能小于3个字符");
		}
		if(checkValue.length() > 15 ){
			return new ServiceResult(1101,"不能超过15个字符");
		}
		// null means the value passed every format check and the caller goes on to the storage
		// lookup.
		return null;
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
