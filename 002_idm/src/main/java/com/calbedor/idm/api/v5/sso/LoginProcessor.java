/*
 * Logs a user into a partner application against an SSO session and returns a same-domain token
 * plus user data. process reads the SSO session id from per-thread state set through setSSOID, or
 * from the request when that state is absent. It then checks the partner session id and the
 * session, and chooses between the session's existing user and an authentication request built
 * from the submitted credentials. On success it also signs the same user into any listed trusted
 * sessions and fills the response; failures pass through logFail and are raised as IdMException
 * with codes 407, 10 or 20.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.dev4.jdk16.utils.ArrayUtil;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.RequestInfo;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.AuthnRequestHelper;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.NoPasswordAuthnRequest;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoginProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	
	private static final Logger LOG = Logger.getLogger(LoginProcessor.class);
	private static final String NAME = "loginBySSOID";
	// set by LoginProxyProcessor and LoginByUIDProcessor for the call their thread makes next
	private final ThreadLocal<String> gSessionId = new ThreadLocal<String>();
	/**
	 * Read by process on the same thread; a null value counts as false, so a thread that never
	 * called setSSOID reads the session id from the request parameter.
	 */
	private final ThreadLocal<Boolean> isSameDomain = new ThreadLocal<Boolean>();


	public LoginProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * Stores the values per thread, so one shared instance can serve concurrent requests; only a
	 * later process call on the same thread sees them, and process only reads them.
	 */
	protected void setSSOID(String ssoSessionId, boolean isSameDomain){
		this.gSessionId.set(ssoSessionId);
		this.isSameDomain.set(isSameDomain);
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();

		String coSessionId = apiRequest.getCoSessionID();

		String ssoSessionId = "";
		// Boolean.TRUE.equals maps an unset thread value (null) to false instead of failing on
		// unboxing.
		boolean isSameDomain = Boolean.TRUE.equals(this.isSameDomain.get());
		if (isSameDomain)
			ssoSessionId = gSessionId.get();
		else
			ssoSessionId = apiRequest.getParameter("ssoSessionId",null);

		String trustedSSOSessionIds = apiRequest.getParameter(
				"trustedSSOSessionIds", null);

		String clientIP = apiRequest.getClientIP();
		// When no source is given, the request is attributed to "ids_internal", which also decides
		// the log-message prefix near the end of process.
		String sourceName = apiRequest.getParameter("sourceName","ids_internal");
		String userName = apiRequest.getParameter("userName", null);
		String password = apiRequest.getParameter("password", null);

		// Defaults to an empty string and is only used when building the credential-based
		// authentication request.
		String TRSIDSVerifyCode = apiRequest.getParameter("TRSIDSVerifyCode", "");

		if(LOG.isDebugEnabled()){
		    LOG.debug("(isSameDomainAPI, ssoSessionId, coAppName, coSessionId, userName, sourceName, clientIP, TRSIDSVerifyCode)=" + isSameDomain +","+ ssoSessionId + ", " + coAppName+", "+coSessionId
				+", "+userName+", "+ sourceName+", "+clientIP+", "+TRSIDSVerifyCode+" apiRequest :"+apiRequest.outputInfos());
        }

        //输出登陆来源信息
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		RequestInfo requestInfo = null;
		if (requestContext != null) {
		    requestInfo = requestContext.getRequestInfo();	
		}
		if(LOG.isDebugEnabled()){
		    LOG.debug("request info ["+requestInfo +"] ");
        }
		
		CoApp coApp=null;
		ISSOSession ssoSession;
		
		// The partner session id is checked before any lookup, so an empty id fails with 407
		// without touching the app or session managers.
		if (StringHelper.isEmpty(coSessionId)) {
			logFail(coAppName, userName, sourceName, coSessionId, clientIP, ssoSessionId
					, "coSessionId[" + coSessionId + "] is empty"
					, null,this.idsCtx,requestInfo);
			throw new IdMException(407
					, "协作应用会话ID["+coSessionId+"]不允许为空！");
		}

		coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
        ssoSession = idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
		// A missing SSO session is rejected only for applications that do not support same-domain
		// SSO.
		if (!coApp.isSupportSDSSO() && ssoSession == null) {
			logFail(coAppName, userName, sourceName, coSessionId, clientIP, ssoSessionId
					, "ssoSession is not exist in IDS Server", null,this.idsCtx,requestInfo);
			throw new IdMException(10
					, "SSO会话["+ssoSessionId+"]不存在！");
		}

		String loginedUserName = "";
		String loginedUserSourceName = "";
		boolean success = false;
		int code = 1;
		boolean isSSOLogined = false;

		//do login action
		loginedUserName = userName;
		loginedUserSourceName = sourceName;	
		
		// SSO会话已登录时，以会话中的登录用户为准
		if (ssoSession.isLogined()) {
			loginedUserName = ssoSession.getLoginUserName();
			loginedUserSourceName = ssoSession.getLoginUserSource();
			isSSOLogined = true;
			userName = loginedUserName;
		} 

		boolean allowMutilLogin = this.idsCtx.getLoginController().multiLoginAllowed();
		
		String loginType = "userName";
		String loginKey = userName;

		// With multi-login allowed and no existing session user, userName is parsed as pairs split
		// by ";" and "=", so "loginType=email;loginKey=a@b" gives type "email" and key "a@b". If
		// no loginType entry is found, the whole userName string becomes the key with type
		// "userName".
		if (allowMutilLogin && !isSSOLogined) {
			
			Map map = StringHelper.String2Map(userName, ";", "=");
			loginKey = map.get("loginKey") != null ? (String) map.get("loginKey")
					: "";
			loginType = map.get("loginType") != null ? (String) map
					.get("loginType") : "";
			LOG.debug("loginType: " + loginType + "; loginKey: "
					+ loginKey + "; userName: " + userName);
			if (StringHelper.isEmpty(loginType)) {
				LOG.debug("loginType is null , so set loginType as userName, set userName["
						+ userName + "] loginKey ");
				loginType = "userName";
				loginKey = userName;
			}
		}
		
		String loginResultMsg = "";
		// The default request reuses the session's own client IP rather than the one on this
		// request; it is kept only when the session is already logged in.
		IAuthnRequest authnRequest = new NoPasswordAuthnRequest("userName", loginedUserName, loginedUserSourceName, coAppName, ssoSession.getClientIP(), null);

		if(!isSSOLogined) {
			// Here the request's client IP and the verify code are used, and the parsed login type
			// and key take the place of the raw userName.
			authnRequest  = AuthnRequestHelper.buildSimpleAuthnRequestWithCode(loginType, loginKey, password, sourceName, coAppName, clientIP, TRSIDSVerifyCode);
		
			if(LOG.isDebugEnabled()) {
				LOG.debug("SSOSession ["+ ssoSession+"] is not logined, build simpleRequest [" +authnRequest+"] to login.");
			}
		}

		// login either returns the controller's result or throws an IdMException; a false return
		// leads to the code 20 branch at the end of process.
		success = this.login(coAppName, coSessionId, ssoSessionId, clientIP, sourceName,
				userName, requestInfo, success,authnRequest, apiRequest);
		// The listener's message is read after login so it can be appended to both the data keys
		// and the properties below; it may be empty.
		loginResultMsg = authnRequest.getAuthListener().getLoginResultMsg();

		if (success) {
			// Trusted sessions receive the user recorded on the session after login, not the
			// submitted userName.
			loginTrustedSSOSessionIds(ssoSession.getLoginUserSource(),
					ssoSession.getLoginUserName(), trustedSSOSessionIds);
			// The token is built from the session id and the remaining valid time the session
			// manager calculates for it.
			String sdToken = SameDomainSSOHelper.generateSDToken(ssoSessionId,idsCtx.getSSOSessionManager().caculateSSOSessionValidTime(ssoSessionId));
			// The session is fetched again so the response reflects its state after login.
			ssoSession = idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);					
			LOG.debug("Login success, generate SDToken . ssoSession: "+ssoSession);
			
			String [] sdTokenArrary = new String[]{sdToken};
			String [] userInfoArray =null;
			
			Map<String,Object> properties = new HashMap<String,Object>();
			boolean isReturnAppInfo = apiRequest.getParameterAsBoolean("isReturnAppInfo",false);
			// The user is looked up from the refreshed session and is used by the optional app
			// info and the integrity check.
			User user=this.idsCtx.getUserManager().findByName(ssoSession.getLoginUserName(),ssoSession.getLoginUserSource());
			if (ssoSession != null && ssoSession.isLogined()) {
				userInfoArray=idsCtx.getServiceContext().getUserService().makeResponseBody(ssoSession.getLoginUserName(),
							ssoSession.getLoginBy(), ssoSession.getCoUserName(
									coAppName, coSessionId), coAppName,
							coSessionId, ssoSession.getLoginUserSource());

				// The message is appended as one extra entry of the form
				// "LoginResultMsg:<message>".
				if (!StringHelper.isEmpty(loginResultMsg)) {
					String [] loginResult = new String[]{"LoginResultMsg:" + loginResultMsg};
					userInfoArray = (String[])ArrayUtil.expand(userInfoArray, loginResult);
				}



			}
			// The flag defaults to false; without it the properties map only gets an entry if the
			// integrity check below finds empty fields.
			if(isReturnAppInfo){
				List allowedAttributeList = idsCtx.getUserGatewayManager().listAllAllowed( coApp,CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);
				List groupsOfUser = idsCtx.getServiceContext().getGroupService().listDirectGroupsByUser(user);
				List coAppsCanAccess = idsCtx.getAccessCtrl().getUsersAccessedCoApps(user, user.getSourceName(),CoApp.COAPP_TYPE_SIMPLE_P3P);
				properties.put("user",user);
				properties.put("customField",allowedAttributeList);
				properties.put("coApps",coAppsCanAccess);
				properties.put("groups",groupsOfUser);
				properties.put("sdToken", sdToken);
				properties.put("sourceName", sourceName);
				properties.put("coSessionId", coSessionId);
				if (!StringHelper.isEmpty(loginResultMsg)) {
					properties.put("LoginResultMsg",loginResultMsg);		  
				} 
			}

			// The token is always the first data key, followed by any user info entries.
			String[] resultArray = StringHelper.mergeArrary(sdTokenArrary, userInfoArray); 
			List<CustomField> emptyFieldsList = null;
			// The integrity check runs only when the config flag is true (default false). Empty
			// required fields change the code from 1 to 406 but do not fail the login. For
			// example, empty fields "email" and "phone" add "email,phone" to the message. An
			// IdMException from the check is only logged, and the code stays 1.
			if(this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool ( "sys.user.info.validity.check.open", false) ) {
				try{				
					emptyFieldsList = idsCtx.getServiceContext().getUserService().checkIntegrity(user,coApp);
					if(emptyFieldsList != null && emptyFieldsList.size() > 0) {
		             	//错误码406提示必填项检查不通过
		            	code = 406;
		            	List<String>  fieldNames = new ArrayList<String>();
		            	for(CustomField emptyField : emptyFieldsList){
		            		fieldNames.add(emptyField.getFieldName());
		            	}          
		            	String emptyFields = ArrayUtil.toString(fieldNames,",");
		            	loginResultMsg = StringHelper.isEmpty(loginResultMsg) ? 
		            			("检查用户属性时存在未填属性："+ emptyFields) : loginResultMsg+ "但检查用户属性时存在未填属性："+ emptyFields;
		            	properties.put("LoginResultMsg", loginResultMsg);
		             }
	            }catch(IdMException e) {
	            	LOG.error("error when checkIntegrity, user["+user +"], coApp[" +coApp+ "]", e);
	            }
			}
			// Internal sources get no source prefix in the success log message.
			boolean isInternalSource = this.idsCtx.getSourceMgr().isInternalSource(sourceName);
			idsCtx.getLogManager().logLoginEvent(
					(isInternalSource ? "" : "用户源" + sourceName + "的")
							+ "通知Agent用户" + userName + "登录协作应用 " + coAppName + "成功",
					userName, clientIP, ssoSessionId,
					0, coAppName, coSessionId,
					"通知应用用户全局登录成功");
			// The code is 1 unless the integrity check set it to 406.
			apiResponse.setCode(code);
			apiResponse.setDataKeys(resultArray);
			apiResponse.setProperties(properties);
		} else {
			logFail(coAppName, userName, sourceName, coSessionId, clientIP, ssoSessionId
					, "全局登录成功, 但登录应用失败!", null,this.idsCtx,requestInfo);
			throw new IdMException(20, "全局登录成功, 但登录应用失败!");
		}
	}

	/**
	 * Splits the comma-separated ids and, for each session that exists, performs a password-less
	 * login for the given user under app "ids", with the SSO id also used as the partner session
	 * id. Unknown ids are skipped. Any Throwable is printed and swallowed, so one failing id stops
	 * neither the rest nor the main login.
	 */
	private void loginTrustedSSOSessionIds(String loginedUserSourceName,
			String loginedUserName, String trustedSSOSessionIds) {
		if(LOG.isDebugEnabled()){
		    LOG.debug("trustedSSOSessionIds [" + trustedSSOSessionIds
				+ "], loginedUserName [" + loginedUserName
				+ "], loginedUserSourceName [" + loginedUserSourceName + "]");
        }
		if (StringHelper.isEmpty(trustedSSOSessionIds)) {
			return;
		}

		String[] ssoSessionIds = StringHelper.split(trustedSSOSessionIds, ",");
		if (ssoSessionIds != null && ssoSessionIds.length != 0) {
			ISSOSession ssoSession;
			boolean loginok;
			for (String ssoSessionId : ssoSessionIds) {
				ssoSession = idsCtx.getSSOSessionManager().findSSOSession(
						ssoSessionId);
				if (ssoSession != null) {
					try {
						NoPasswordAuthnRequest request = new NoPasswordAuthnRequest("userName",loginedUserName, loginedUserSourceName, "ids", ssoSession.getClientIP(), null);
						loginok = this.idsCtx.getLoginController().login(request, ssoSessionId, ssoSessionId);// coSessionId is ssoSessionId
						if(LOG.isDebugEnabled()){
							LOG.debug("Login User[" + loginedUserName
									+ "] by SSOID[" + ssoSession.getId()
									+ "], success? " + loginok);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Turns login errors into API errors after logging each one. For version 5 requests an
	 * IdMException keeps its error code and gets a localized message. Older versions get code 20
	 * with a message of the form "<RESP_CODE>:<code>;<RESP_MESSAGE>:<text>". Any other exception
	 * becomes code 20 with its own message.
	 */
	private boolean login(String coAppName,String coSessionId,String ssoSessionId, String clientIP, 
			String sourceName,String userName,RequestInfo requestInfo, boolean success, 
			IAuthnRequest request, IAPIRequest apiRequest) throws IdMException {

		try {
			return idsCtx.getLoginController().login(request,ssoSessionId,coSessionId);
		} catch (IdMException e) {
			logFail(coAppName, userName, sourceName, coSessionId, clientIP, ssoSessionId, e.getMessage(),e,this.idsCtx,requestInfo);
			if(apiRequest.isVersion5()){
				throw new IdMException(e.getErrCode(), idsCtx.getMessage(e.getMessageKey(), e.getExceptionArgs()));
			}else{
				throw new IdMException(20
						, ProtocolConst.RESP_CODE + ":" + e.getErrCode() + ";"
						+ ProtocolConst.RESP_MESSAGE + ":"
						+ idsCtx.getMessage(e.getMessageKey(), e.getExceptionArgs()));
			}
		}catch (Exception e) {
			logFail(coAppName, userName, sourceName, coSessionId, clientIP, ssoSessionId, e.getMessage(),e,this.idsCtx,requestInfo);
			//全局登录成功,但登录应用失败
			throw new IdMException(20,e.getMessage());
		}
	}


	/**
	 * 统一日志解析打印
	 */
	private void logFail(String coAppName,String userName,String sourceName,
			String coSessionId,String clientIP,String ssoSessionId,
			String detailErrorMessage,Exception e,IDSContext idsCtx,RequestInfo requestInfo) {
		// Each failure is written both to the error log with its stack trace and to the log
		// manager's event log.
		LOG.error("[HTTP SSO SERVICE] login fail! (ssoSessionId, coApp, coSessId, userName, sourceName, ip, errCode)="
				+ ssoSessionId + ", "
				+ coAppName + ", " + coSessionId + ", " + userName+ ", "
				+ sourceName + ", " + clientIP + "," + detailErrorMessage, e);
		
		// The log manager entry includes the caller found by LogUtil.getCaller() and the request
		// info, which may be null when the request has no context.
		idsCtx.getLogManager().log("用户从应用登录["+"用户源："+sourceName+"]", userName,
				(byte) 1, clientIP, ssoSessionId,
				-1, coAppName,coSessionId,
				detailErrorMessage, LogUtil.getCaller(), requestInfo,"");
		
	}

	/**
	 * Returns the fixed name "loginBySSOID" that identifies this processor.
	 */
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
