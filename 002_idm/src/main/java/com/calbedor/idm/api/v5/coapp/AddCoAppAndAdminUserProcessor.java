/*
 * Handles an agent's request to register a collaborating application and to create that
 * application's admin user. process reads the name, type, version, root URL and notify URL from
 * the request. It rejects missing values and a name that is already known, then runs format checks
 * through the validate service in a fixed order. Each rejection writes an error entry through the
 * context's log manager and throws IdMException with its own negative code. When every check
 * passes, process saves a new application record, creates an admin user named after the type if
 * none exists, logs success and sets response code 1.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.CoAppUtil;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import org.apache.log4j.Logger;

public class AddCoAppAndAdminUserProcessor implements IAPIProcessor {
	/**
	 * Shared context that supplies the log, application, user, database, validation and UI
	 * services used on each call.
	 */
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(AddCoAppAndAdminUserProcessor.class);
	
	private static final String NAME = "addCoAppAndAdminUser";
	
	/**
	 * Only stores the context; each service is fetched from it when process runs, not cached here.
	 */
	public AddCoAppAndAdminUserProcessor (IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)throws IdMException {
		//ssoSessionId
		String ssoSessionId = idsCtx.generateSessionId();
		// 获取应用名
		String coAppName = apiRequest.getCoAppName();		
		
		LOG.debug("get coAppName[" + coAppName + "]");

		// 获取clientIP
		String clientIP = apiRequest.getClientIP();
		//1. 应用名为空
		if (StringHelper.isEmpty(coAppName)) {
			// An empty name stops the request before any lookup, with code -1, and the name itself
			// is logged as empty or null.
			LOG.error("get coAppName[" + coAppName + "] is empty, so throw exception with code[" + -1 + "] directly!");

			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用名为空,请检查agent.name是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -1,
					LogUtil.getCaller());
			throw new IdMException(-1, "应用名为空");
		}
		
		//2.IDS中已存在协作应用
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// The name is looked up twice, once through the application manager and once directly in
		// the database by the coAppName column.
		CoApp dbCoApp = (CoApp)idsCtx.getDbAccessor().findObj(CoApp.class,
				"coAppName", coAppName);
		// Rejection with -103 needs both lookups to return a record, so a name found by only one
		// of them continues to the checks below.
		if (coApp != null && dbCoApp != null) {
			LOG.error("get coApp[" + coApp + "] is not null by coAppName[" + coAppName
					+ "] is empty, so throw exception with code[" + -103 + "] directly!");

			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName + "]失败,失败原因: 应用名[" + coAppName +	"]在IDS中已存在,返回响应码:" + -103,
					LogUtil.getCaller());
			throw new IdMException(-103, "应用名[" + coAppName + "]在IDS中已存在");
		}
		
		//3.应用的类型为空
		String coAppType = apiRequest.getParameter("coAppType", null);
		if(StringHelper.isEmpty(coAppType)){
			LOG.error("get coAppType[" + coAppType +"] is empty, so throw exception with code[" + -102 + "] directly!");
			
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的类型为空,请检查coApp.type是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -102,
					LogUtil.getCaller());
			throw new IdMException(-102, "应用的类型为空");
		}
		
		//4.应用的版本为空
		String coAppVersion = apiRequest.getParameter("coAppVersion", null);
		if (StringHelper.isEmpty(coAppVersion)) {
			LOG.error("get coAppVersion[" + coAppVersion
					+ "] is empty, so throw exception with code[" + -104 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的版本为空,请检查coApp.version是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -104,
					LogUtil.getCaller());
			throw new IdMException(-104, "应用的版本为空");
		}
		
		//5.应用的根地址为空
		String coAppRootUrl = apiRequest.getParameter("coAppRootUrl", null);
		if (StringHelper.isEmpty(coAppRootUrl)) {
			LOG.error("get coAppRootUrl[" + coAppRootUrl
					+ "] is empty, so throw exception with code[" + -105 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的根地址为空,请检查coApp.rootUrl是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -105,
					LogUtil.getCaller());
			throw new IdMException(-105, "应用的根地址为空");
		}
		
		//6.应用的通知URL为空
		String notifyUrl = apiRequest.getParameter("notifyUrl", null);
		if (StringHelper.isEmpty(notifyUrl)) {
			LOG.error("get notifyUrl[" + notifyUrl
					+ "] is empty, so throw exception with code[" + -106 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的通知URL为空,请检查coApp.notifyUrl是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -106,
					LogUtil.getCaller());
			throw new IdMException(-106, "应用的通知URL为空");
		}
		LOG.debug("get coAppType[" + coAppType + "], coAppVersion["
				+ coAppVersion + "], coAppRootUrl[" + coAppRootUrl
				+ "], notifyUrl[" + notifyUrl + "]");

		// Format validation begins only after all six presence checks pass, so none of the
		// validators below receives an empty value.
		IValidateService validateService = this.idsCtx.getServiceContext().getValidateService();
		
		
		// One list gathers the items, and each validate call re-runs every item added so far.
		// Earlier items already passed, so a non-empty result at a later step is blamed on the
		// item just added, and its code is thrown.
		ValidateItems items = new ValidateItems();
		items.addItem(new ValidateItem("validator_base", "coAppType", "协作应用类型", coAppType));
		// 校验
		ActionMessages messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of coAppType[" + coAppType	+ "] is not valid, so throw exception with code[" + -102 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用类型格式[" + coAppType + "]不合法,不允许含有特殊字符,请检查coApp.type是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -102,
					LogUtil.getCaller());
			throw new IdMException(-102,
					"应用类型格式不合法");
		}
		// Version is checked with the same base validator as the type; a failure here throws -104.
		items.addItem(new ValidateItem("validator_base", "coAppType", "协作应用版本", coAppVersion));
		// 校验
		messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of coAppVersion[" + coAppVersion	+ "] is not valid, so throw exception with code[" + -104 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用版本格式[" + coAppVersion + "]不合法,不允许含有特殊字符,请检查coApp.version是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -104,
					LogUtil.getCaller());
			throw new IdMException(-104,
					"应用类型格式不合法");
		}
		// The name is checked after type and version. Per the message text, the rule allows 2 to
		// 80 characters with no Chinese, full-width or listed special characters.
		items.addItem(new ValidateItem("validator_coAppName", "coAppName", "协作应用名", coAppName));
		
		// 校验
		messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of coAppName[" + coAppName	+ "] is not valid, so throw exception with code[" + -107 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用名[" + coAppName + "]格式不合法,要求2~80个字符、不允许使用中文、全角字符、' \" \\ / : ; * ? < > | % & # + 空格 下划线这些特殊字符,请检查agent.name是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -107,
					LogUtil.getCaller());
			throw new IdMException(-107,
					"应用名格式不合法,要求2~80个字符、不允许使用中文、全角字符、' \" \\ / : ; * ? < > | % & # + 空格 下划线这些特殊字符;");
		}
		
		//应用名去掉后缀,加上应用版本组成应用的显示名称
		String coAppDisplayName = buildDisplayName(coAppName, coAppVersion);
		items.addItem(new ValidateItem("validator_coAppDisplayName", "coAppDisplayName", "协作应用显示名称", coAppDisplayName));
		// 校验
		messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of coAppDisplayName[" + coAppDisplayName	+ "] is not valid, so throw exception with code[" + -108 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 协作应用的显示名称[" + coAppDisplayName + "]格式不合法,由协作应用名(agent.name)去掉时间戳后缀+协作应用版本(coApp.version)组成,要求2~80个字符、不允许使用中文、全角字符、' \" \\ / : ; * ? < > | % & # + 空格 下划线这些特殊字符,请检查agent.name和coApp.version是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -108,
					LogUtil.getCaller());
			throw new IdMException(-108,
					"应用显示名格式不合法,要求2~80个字符、不允许使用中文以外的全角字符、' \" \\ / : ; * ? < > | % & # + 空格这些特殊字符;");
		}
		// The root URL gets a URL validator; a failure here reuses code -105, the same code as a
		// missing root URL.
		items.addItem(new ValidateItem("validator_url", "coAppBaseUrl", "应用根地址", coAppRootUrl));
		// 校验
		messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of coAppRootUrl[" + coAppRootUrl	+ "] is not valid, so throw exception with code[" + -105 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用根地址格式[" + coAppRootUrl + "]不合法,请检查coApp.rootUrl是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -105,
					LogUtil.getCaller());
			throw new IdMException(-105,
					"应用根地址格式不合法");
		}
		
		// The notify URL passes through the same URL validator first; a failure here throws -106.
		items.addItem(new ValidateItem("validator_url", "coAppRootUrl", "通知应用的URL", notifyUrl));
		// 校验
		messages = validateService.validate(items);
		// 如果存在非法字符抛出异常
		if (!messages.isEmpty()) {
			LOG.error("get the format of notifyUrl[" + notifyUrl	+ "] is not valid, so throw exception with code[" + -106 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的通知URL[" + notifyUrl + "]格式不合法,请检查coApp.notifyUrl是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -106,
					LogUtil.getCaller());
			throw new IdMException(-106,
					"应用的通知URL格式不合法");

		}
		// A notify URL that passes the format check must also pass UrlUtil.validateDynamicUrl;
		// failing either check yields -106.
		if(!UrlUtil.validateDynamicUrl(notifyUrl)){
			LOG.error("get the format of notifyUrl[" + notifyUrl	+ "] is not dynamic type, so throw exception with code[" + -106 + "] directly!");
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: 应用的通知URL[" + notifyUrl + "]不是动态页面URL,格式不合法,请检查coApp.notifyUrl是否在协作应用配置文件trsids-agent.properties配置正确,返回响应码:" + -106,
					LogUtil.getCaller());
			throw new IdMException(-106,
					"应用的通知URL不是动态页面URL,格式不合法");
		}
		
		// Any IdMException from saving is logged with its text and rethrown as -109, so the caller
		// never sees the original code.
		try {
			addNewCoApp(coAppName, coAppRootUrl,notifyUrl, coAppDisplayName);
		} catch (IdMException e) {
			LOG.error("get error while add new coApp by coAppName[" + coAppName
					+ "], coAppRootUrl[" + coAppRootUrl + "], notifyUrl[" + notifyUrl +"], coAppDisplayName["
					+ coAppDisplayName + "]", e);
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: IDS Server注册添加协作应用失败 , 异常信息:" + e + ",返回响应码:" + -109,
					LogUtil.getCaller());
			throw new IdMException(-109,
					"注册添加协作应用失败,失败原因:" + e);
		}
		
		// The admin name depends only on the requested type, so applications that share a type
		// share one admin user.
		String adminUserName = buildCoAppAdminUserName(coAppType);
		try {
			// Runs only after addNewCoApp has returned normally; this method does not undo that
			// save when the user step fails with -110.
			addCoAppAdminUser(adminUserName);
		} catch (IdMException e) {
			LOG.error("get error while add new coApp by adminUserName[" + adminUserName
					+ "], coAppType[" + coAppType + "]", e);
			
			//记录日志
			idsCtx.getLogManager().log(
					"Agent通知IDS添加协作应用[" + coAppName + "]失败", 
					"SYSTEM", 
					(byte) 4, 
					clientIP, 
					ssoSessionId, 
					-1, 
					coAppName, 
					null, 
					"Agent启动时,通知IDS自动添加协作应用[" + coAppName +	"]失败,失败原因: IDS Server添加协作应用admin用户失败, 异常信息:" + e + ",返回响应码:" + -110,
					LogUtil.getCaller());
			throw new IdMException(-110,
					"添加协作应用admin用户失败,失败原因:" + e);
		}
		// 添加成功,返回“1”
		
		idsCtx.getLogManager().log(
				"Agent通知IDS添加协作应用[" + coAppName +"]成功", 
				"SYSTEM", 
				(byte) 4, 
				clientIP, 
				ssoSessionId, 
				0, 
				coAppName, 
				null, 
				"Agent启动时,通知IDS自动添加协作应用[" + coAppName +"]成功,返回响应码:" + 1,
				LogUtil.getCaller());


		// Code 1 with description "true" is the only result this method sets; every failure
		// reaches the caller as a thrown IdMException.
		apiResponse.setCode(1);
		apiResponse.setDescription("true");

	}
	

	/**
	 * 
	 * 添加协作应用的管理员用户(用户不存在时)
	 * 
	 * @param adminUserName
	 * @throws IdMException
	 */
	private void addCoAppAdminUser(String adminUserName) throws IdMException {
		// The user object is filled in before the lookup, so it is simply discarded when a user
		// with this name already exists.
		User adminUser = new User();
		adminUser.setUserName(adminUserName);
		adminUser.setEmail("adminUser@coapp.com");
		adminUser.setPasswd("trsadmin");

		// An existing user with this name is left untouched and no error is raised; a new user is
		// added only when the lookup returns null.
		User dbAdminUser = idsCtx.getUserManager().findByName(adminUserName,"ids_internal");
		if(dbAdminUser == null){
			idsCtx.getUserManager().addUser(adminUser, "EveryOne");
		}
		
	}
	// 管理员用户名为：应用类型 + admin
	private String buildCoAppAdminUserName(String coAppType) {
		// Plain concatenation with no separator, for example type "wcm" gives "wcmadmin".
		String coAppAdminUserName = coAppType + "admin";
		LOG.debug("get coApp adminUser name["
				+ coAppAdminUserName + "] by coAppType["
				+ coAppType + "]");
		return coAppAdminUserName;
	}

	/**
	 * 
	 * 将协作应用保存到数据库
	 * 
	 * @param coAppName
	 * @param coAppDisplayName
	 * @param coAppRootUrl
	 * @param notifyUrl
	 * @throws IdMException
	 */
	private void addNewCoApp(String coAppName, String coAppRootUrl, String notifyUrl, String coAppDisplayName) throws IdMException {
		// The requested type is not stored: the record is always marked as the agent type, with
		// the session flag derived from that type.
		CoApp coApp = new CoApp();
		coApp.setCoAppName(coAppName);
		coApp.setDisName(coAppDisplayName);
		// The request's root URL fills both url and baseUrl, while notifyUrl is stored through
		// setRootUrl.
		coApp.setUrl(coAppRootUrl);
		coApp.setBaseUrl(coAppRootUrl);
		coApp.setRootUrl(notifyUrl);
		coApp.setCoAppType(CoApp.COAPP_TYPE_AGENT);
		coApp.setSessionFlag(CoAppUtil.getSessionTagName(CoApp.COAPP_TYPE_AGENT));
		coApp.setAuthBy(0);
		// The record is saved directly in the audited status, with authBy set to 0.
		coApp.setStatus(CoApp.COAPP_STATUS_AUDITED);

		UIService service = this.idsCtx.getUIService();
		// The save goes through the UI service; any IdMException it throws propagates to process,
		// which maps it to -109.
		service.addCoApp(coApp);
	}

	/**
	 * 
	 * 显示名为：应用名去掉最后一个.及其后缀 + 版本号
	 * 
	 * @param coAppName
	 * @param coAppVersion
	 * @return
	 */
	private String buildDisplayName(String coAppName, String coAppVersion) {
		String displayName = coAppName;
		// Only the text after the last dot is removed. For example "crm.1234" with version "2.0"
		// gives "crm2.0", "a.b.c" keeps "a.b", and a name without a dot is kept whole.
		int lastDotIndex = displayName.lastIndexOf(".");
		if (lastDotIndex != -1) {
			displayName = displayName.substring(0, lastDotIndex);
		}
		
		// The version is appended with no separator, so the result can be longer than the name and
		// can fail the display-name validator even when the name passed.
		displayName = displayName + coAppVersion;
		LOG.debug("get coApp displayName[" + displayName + "] by coAppName[" + coAppName + "], coAppVersion[" + coAppVersion + "]");
		return displayName;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#getServiceName()
	 */
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
