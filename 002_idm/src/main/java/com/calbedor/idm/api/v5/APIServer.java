/*
 * Builds a table from API name to processor when constructed, and routes each call through that
 * table. The constructor registers a LoginProcessor first. It then loads each class listed in
 * PROCESSORS by reflection from the sub-package named before the colon, and builds each one with
 * either the context alone or the context plus a new LoginProcessor. register splits each
 * processor's service names on commas, so one processor can answer several API names, and a later
 * registration under the same name replaces an earlier one. process looks up the name and records
 * a missing name, an IdMException or a RuntimeException as a code, a description and a failing
 * class on the same response it was given.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.api.v5.sso.LoginProcessor;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * API v5的服务端: 按API名把请求交给登记的处理器. 处理器登记在其getServiceName()给出的(逗号分隔的)各个名称下.
 */
public class APIServer {

	private static final Logger LOG = Logger.getLogger(APIServer.class);

	/** 各子包的处理器类(类名省略后缀Processor); sso.LoginProcessor另行创建 */
	private static final String[] PROCESSORS = {
			"coapp:AddCoAppAndAdminUser,AddCoApp,AddReminder,DeleteReminder,EditCoApp,GetAllowedAppsInfos,"
					+ "GetAppInfos,ListManageableCoApps,QApplication,QCoAppNameExist,QUserApplications",
			"customField:CheckAttributeUnique,CheckCustomField,DisplayCustomFields,QCustomFiledNames,"
					+ "QueryAllCustomFields,SearchObject",
			"group:AddGroup,DeleteGroup,EditGroup,GroupManagerService,QDirectSubGroups,QueryGroup,"
					+ "SyncAddGroup,SyncDeleteGroup,SyncUpdateGroup",
			"label:AssignLabel,QPagedLabelObject",
			"order:CancelOrder,QPagedUserBillsByFilter,Refund",
			"permission:AddAccountMapping,AddProxyAccountMapping,AddUserMapping,AssignAppForUsers,"
					+ "AssignManageableCoApps,CheckAccountMapping,ConfirmDomainAndLogin,ConfirmDomainByUser,"
					+ "DredgeUserAccessApp,QueryProxyAccountMappings,ReduceUserAccessApp,RemoveAccountMapping,"
					+ "ResetProxyAccountPwd,UserAccessRanking",
			"sso:Create2FAVerifyCode,FindOauthAccessToken,FindSSOID,FindSSOStatus,FindUserInfoBySSO,"
					+ "LoginByUID,LoginProxy,Logout,PagedLoginUser,QLoginStatus,QPagedSSOSessionByFilter,"
					+ "QUserInfoBySsoIdAndCoId,Refresh,RemoveSSOSession,SSOSessionManagerService,TimeOut,"
					+ "VerifyAndCoLogin",
			"system:ConfigGroupSync,ConfigUserSync,FilterWord,GetCoAppAuth,GetOriginalHTTPHead,"
					+ "GetServerStatusInfo,HttpInit,Ping,QPagedUsersAcessLog,RealNameSwitchCheck",
			"user:ActivateUserAttr,ActivateUser,ActiveOrStopUser,AddUserByAdmin,AuthUser,BatchEditUser,"
					+ "ChangeGroupsForUser,CheckUserInfos,CheckUserPwd,CheckUserRealName,CheckUserRealnameInfo,"
					+ "DelUserByAdmin,EditUserByAdmin,EditUserByUser,EditUserEmail,FindPassword,FindUserByFilter,"
					+ "FindUserInfoByAdmin,FindUserInfoByUser,FindproxyUserNameAndPwd,GetUserAccount,"
					+ "GetUserRealnameInfo,GetUserRealnameStatus,ListUsers,QPagedUsersByFilter,QPagedUsers,"
					+ "QUserDirectBelongGroups,QueryIntegrity,QueryUserById,RegisterUser,RegisterUserWithVerifyCode,"
					+ "RemoveUserAccount,ResetPwdByAdmin,ResetPwdByUser,ResetPwdV5,SaveVerifyCode,SendActivateCode,"
					+ "SendMessage,SendVerifyCode,SyncAddUser,SyncDelUser,SyncUpdateUser,UpdateUserRealnameInfo,"
					+ "UserManagerService",
			"user.userTemplate:EditUserTemplate,FindUserTemplate",
			"user.useroperation:UserRecordReceive",
	};

	/**
	 * Keys are trimmed API names, and the same processor can be the value of several keys. Only
	 * register writes to this map, and register is called only from the constructor.
	 */
	private final Map<String, IAPIProcessor> processors = new HashMap<String, IAPIProcessor>();

	/** 创建并登记全部处理器; LoginByUID和LoginProxy各有一个LoginProcessor(它按线程记着所设的SSO会话) */
	public APIServer(IDSContext idsCtx) {
		// Its names are entered before the reflective loop, so a processor loaded below that
		// reports the same name replaces this entry, because put overwrites.
		register(new LoginProcessor(idsCtx));
		for (String group : PROCESSORS) {
			// The package is this class's package plus the text before the colon, with a trailing
			// dot. For example, "user.userTemplate:EditUserTemplate,..." gives
			// com.calbedor.idm.api.v5.user.userTemplate.
			String pkg = APIServer.class.getPackage().getName() + "." + group.substring(0, group.indexOf(':')) + ".";
			// Names after the colon are split on bare commas and are not trimmed, so the entries
			// in PROCESSORS must contain no spaces.
			for (String name : group.substring(group.indexOf(':') + 1).split(",")) {
				try {
					// For example, EditUserTemplate in the group above loads
					// com.calbedor.idm.api.v5.user.userTemplate.EditUserTemplateProcessor.
					Class<?> cls = Class.forName(pkg + name + "Processor");
					Constructor<?>[] ctors = cls.getConstructors();
					// Only the first public constructor is used. If it takes one parameter it gets
					// the context; any other arity is called with the context and its own new
					// LoginProcessor, so such a class needs a (context, LoginProcessor)
					// constructor.
					Object processor = ctors[0].getParameterTypes().length == 1 ? ctors[0].newInstance(idsCtx)
							: ctors[0].newInstance(idsCtx, new LoginProcessor(idsCtx));
					register((IAPIProcessor) processor);
				} catch (Throwable e) {
					LOG.error("fail to create processor " + pkg + name + "Processor", e);
				}
			}
		}
		// The count is of API names, not processors, because one processor can fill several keys.
		LOG.info(processors.size() + " API names registered.");
	}

	/**
	 * If getServiceName throws, none of that processor's names are entered and the error is only
	 * logged.
	 */
	private void register(IAPIProcessor processor) {
		try {
			for (String name : processor.getServiceName().split(",")) {
				// Each name is trimmed, so the service name "A, B" registers both A and B.
				processors.put(name.trim(), processor);
			}
		} catch (IdMException e) {
			LOG.error("fail to register " + processor, e);
		}
	}

	/** 已登记的全部API名 */
	public Set<String> getServiceNames() {
		// Returns the map's live key view, not a copy, so removing from it would also unregister
		// that name.
		return processors.keySet();
	}

	/** 调用名为apiName的API; 出错时错误码、描述和出错的处理器记入response. 返回response */
	public IAPIResponse process(String apiName, IAPIRequest request, IAPIResponse response) {
		// The lookup is exact and case-sensitive. Names were trimmed at registration, but apiName
		// is not trimmed here.
		IAPIProcessor processor = processors.get(apiName);
		if (processor == null) {
			response.setCode(APIv5ResponseCode.API_RESPONSE_CODE_ERR_SEVICE_NOT_REG);
			response.setDescription("API[" + apiName + "]不存在");
			// For an unknown name, the server itself is recorded as the failing class.
			response.setErrorClassName(this);
			return response;
		}
		try {
			processor.process(request, response);
		} catch (IdMException e) {
			LOG.info("API[" + apiName + "] failed: " + e.getErrCode() + ", " + e.getMessage());
			response.setCode(e.getErrCode());
			response.setDescription(e.getMessage());
			response.setErrorClassName(processor);
		} catch (RuntimeException e) {
			LOG.error("API[" + apiName + "] failed", e);
			response.setCode(APIv5ResponseCode.API_RESPONSE_CODE_ERR_SERVER_INTERNAL);
			response.setDescription(String.valueOf(e.getMessage()));
			response.setErrorClassName(processor);
		}
		return response;
	}
}
