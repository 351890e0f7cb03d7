/*
 * Serves a Weixin public-account conversation that takes a follower from subscribing, through
 * submitting a mobile number and an activation code, to a stored binding between their openID and
 * an IdM user. parse decrypts the incoming request and copies its action, content and
 * sender/recipient IDs into an APIRequest. doService then chooses a reply from the current binding
 * state and the action. buildResponse encrypts every reply as JSON whose next action and callback
 * URL steer the client's following request. Between the mobile step and the activation step,
 * ReloadRegisterUserThread registers users for unregistered mappings and writes the new user name
 * back, which activation later reads.
 */
package com.calbedor.idm.project.haier;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.weixin.BaseWeixinAction;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.WeixinMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * @describe 微信公众号接口。
 *
 */
public class HaierWeixinAction extends BaseWeixinAction{
	
	/**
	 * Shared by all instances and by the background thread.
	 */
	private static Logger logger = Logger.getLogger(HaierWeixinAction.class);
	
	/**
	 * Holds the most recent thread made by start; each call to start makes and starts another one.
	 */
	Thread reloadRegisterUserThread = null;
	public void start() {
		reloadRegisterUserThread = new ReloadRegisterUserThread();
		reloadRegisterUserThread.setName("TRSIDS_Haier_reloadRegisterUserThread");
		reloadRegisterUserThread.start();
	}
	
	/**
	 * Bound followers get a "termination" reply. Unbound ones are answered directly for subscribe,
	 * click and termination; any other action goes on to the registration and activation steps
	 * below.
	 */
	public APIResponse doService(APIRequest apiRequest) throws IdMException {
		long beginTime = System.currentTimeMillis();
		Map<String, String> body = new HashMap<String, String>();
		String appWeixinID = apiRequest.getParameter("appWeixinID", ""),
		coAppName = apiRequest.getCoAppName();
		// An empty app name means parse found no CoApp for this Weixin ID, so only an
		// "unavailable" message is sent and the conversation ends.
		if(StringHelper.isEmpty(coAppName)){
			logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append("], return null;").toString());
			body.put("content", idsCtx.getMessage("haier.weixin.unavailable", Locale.CHINESE));
			return buildResponse("termination","true", "", appWeixinID, body);
		}
		String userOpenID = apiRequest.getParameter("userOpenID", ""), 
		content = apiRequest.getParameter("content", ""),
		action = apiRequest.getParameter("action", "");
		
		// A lookup error counts as "not bound" (see isUserBindAlready), so the follower lands in
		// the unbound flow.
		boolean userBindAlready = isUserBindAlready(userOpenID, appWeixinID, coAppName);
			
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("=========================================userOpenID [")
											.append(userOpenID)
											.append("] , appWeixinID[")
											.append(appWeixinID)
											.append("], coApp[")
											.append(coAppName)
											.append("], action [")
											.append(action)
											.append("], content [")
											.append(content)
											.append("],userBindAlready [")
											.append(userBindAlready)
											.append("] , isUserBindAlready costTime [")
											.append(System.currentTimeMillis() - beginTime)
											.append("].======================================= ")
											.toString());
		}
		// Only subscribe, click and termination return here; any other action falls through to the
		// mapping lookup.
		if(!userBindAlready){
			if("subscribe".equals(action)){//未绑定，第一次触发事件，返回提示消息
				idsCtx.getLogManager().log(new StringBuilder("用户关注微信公众号[")
										.append(appWeixinID)
										.append("]")
										.toString(),
											userOpenID,
											(byte) 2,
											coAppName,
											0,//默认值为0，表明成功
											new StringBuilder("用户关注微信公众号[")
											.append(appWeixinID)
											.append("]，用户的openID为[")
											.append(userOpenID)
											.append("]")
											.toString());
				
				body.put("content", idsCtx.getMessage("haier.weixin.attention", Locale.CHINESE));
				// Replying with "userRegister" tells the client that the next message should carry
				// the mobile number.
				return buildResponse("userRegister", "true", coAppName, appWeixinID, body);
			}else if("click".equalsIgnoreCase(action)){//点击菜单，“会员招募”菜单
				idsCtx.getLogManager().log(new StringBuilder("用户点击微信公众号[")
														.append(appWeixinID)
														.append("]的会员招募")
														.toString(),
															userOpenID,
															(byte) 2,
															coAppName,
															0,//默认值为0，表明成功
															new StringBuilder("用户点击微信公众号[")
															.append(appWeixinID)
															.append("]的会员招募，用户的openID为[")
															.append(userOpenID)
															.append("]")
															.toString());
				body.put("content", idsCtx.getMessage("haier.weixin.click.reg", Locale.CHINESE));
				return buildResponse("userRegister", "true", coAppName, appWeixinID, body);
			}else if("termination".equals(action)){
				
				body.put("content", idsCtx.getMessage("haier.weixin.termination", Locale.CHINESE));
				return buildResponse("termination", "true", coAppName, appWeixinID, body);
			}
		}else{
			//已经绑定过
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("userOpenID [")
											.append(userOpenID)
											.append("] has already bind appWeixinID[")
											.append(appWeixinID)
											.append("], coApp[")
											.append(coAppName)
											.append("], return .")
											.toString()
									);
			}
			
			if("subscribe".equalsIgnoreCase(action)){
				body.put("content", idsCtx.getMessage("haier.weixin.attention.no.bind", Locale.CHINESE));
			}else if("click".equalsIgnoreCase(action)){
				body.put("content", idsCtx.getMessage("haier.weixin.user.bind.true", Locale.CHINESE));
			}else{
				body.put("content", idsCtx.getMessage("hiaer.weixin.bind.nothing", Locale.CHINESE));
			}
			
			return buildResponse("termination","true", coAppName, appWeixinID, body);
		}
		// Stays null unless the userActivate branch calls the API server, so the final reply
		// reports "false" for every other action that reaches the end.
		IAPIResponse response = null;
		String message = "";
		long getBindingBeginTime = System.currentTimeMillis();
		// May be null for a first-time follower; userRegister accepts that, but the later steps
		// need the mapping.
		WeixinMapping mapping = idsCtx.getWeixinMappingManager().getBinding(userOpenID, appWeixinID);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("========================================getBinding cost time [")
										.append(System.currentTimeMillis() - getBindingBeginTime)
										.append("]================================================")
										.toString());
		}
		//校验手机号码
		if("userRegister".equals(action)){
			// A configured value replaces the built-in pattern with a prefix rule: with a value of
			// "138|139", the regex becomes ^(138|139)\d{8}$, so "13912345678" matches and the
			// 10-digit "1391234567" does not.
			String validateMobileRules =  idsCtx.getGlobalConfigMgr().getConfigValue("sys.mobile.validator.rules");
			String regex = "(?:\\(?[0\\+]?\\d{1,3}\\)?)[\\s-]?(?:0|\\d{1,4})[\\s-]?(?:(?:13\\d{9})|(?:\\d{7,8}))";
			if(StringHelper.isNotEmpty(validateMobileRules)){
				regex = new StringBuilder("^(").append(validateMobileRules).append(")\\d{8}$").toString();
			}
			Pattern regexPattern  = null;
			try{
				regexPattern = Pattern.compile(regex);
			}catch(PatternSyntaxException e){
				logger.error(new StringBuilder("get pattern syntax error while validate item by regex: ")
				.append(regex)
				.append(", itemKey: mobile, itemValue: ").append(content)
				.append(", detail error: ")
				.append(e).toString());
			}
			// matches() needs the whole content to fit the pattern, not just part of it.
			Matcher matchRegexPattern = regexPattern.matcher(content);
			if(!matchRegexPattern.matches()){
				message = idsCtx.getMessage("haier.weixin.register.false", Locale.CHINESE, new Object[]{ "手机号格式不合法"});
				body.put("content", message);
				
				return buildResponse(action, "false", coAppName, appWeixinID, body);
			}
			message = idsCtx.getMessage("haier.weixin.register.true", Locale.CHINESE, new Object[]{ ""});
			// Stores the number on the mapping with register=false. ReloadRegisterUserThread then
			// creates the user asynchronously, so the reply can only promise the next step.
			bindUser(false, mapping, coAppName, apiRequest, response, content);
			
			// The client's next message, the activation code, comes back with this action.
			action = "userActivate";
			
			body.put("content", message);
			
			return buildResponse(action, "true", coAppName, appWeixinID, body);
		}

		// Activation and any later action need the user name that the background registration
		// wrote to the mapping.
		if(mapping == null){
			message = idsCtx.getMessage("haier.weixin.error", Locale.CHINESE);
			body.put("content", message);
				
			return buildResponse("userRegister", "false", coAppName, appWeixinID, body);
		}
		
		String userName = mapping.getUserName();
		if("userActivate".equals(action)){
			long userActivateBeginTime = System.currentTimeMillis();
			// The follower's message text becomes the activation code for the mapping's user, and
			// "mobile" names the attribute being verified.
			apiRequest.addParameter("userName", mapping.getUserName());
			apiRequest.addParameter("attributeName", "mobile");
			apiRequest.addParameter("activationCode", content);
			response = idsCtx.getApiServer().process(action, apiRequest, new APIResponse());
			long userActivateEndTime = System.currentTimeMillis();
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("=========================================user activate cost time [")
													.append(userActivateEndTime - userActivateBeginTime)
													.append("]==============================================")
													.toString());
			}
			// Looked up again after the activate call, for the mobile, registering app and
			// password used in the reply text.
			User user = idsCtx.getUserManager().findByName(userName, "");
			
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("=========================================findUser cost time [")
													.append(System.currentTimeMillis() - userActivateBeginTime)
													.append("]==============================================")
													.toString());
			}
			// The message key is the activate key with the response's success flag appended
			// ("true" or "false"). The .repeat variant also drops the decrypted password and shows
			// the user name instead.
			if(coAppName.equals(user.getRegCoApp())){//只有apiRequest内置的coApp和用户注册应用一致时，才返回密码
				message = idsCtx.getMessage(new StringBuilder("haier.weixin.activate.").append(response.isSuccess()).toString(), 
						Locale.CHINESE, new Object[] {
							user.getMobile(), 
							StringHelper.avoidNull(ReversibleEncryptUtil.decrypt(user.getReversiblePasswd())),
							response.getDescription()
						});
			}else{//否则只返回用户名和手机号，不返回密码
				message = idsCtx.getMessage(new StringBuilder("haier.weixin.activate.").append(response.isSuccess()).append(".repeat").toString(), 
						Locale.CHINESE, new Object[] {
							user.getUserName(), user.getMobile(),response.getDescription()
						});
			}
			// The follower is bound only after activation succeeds; a failed code leaves action as
			// userActivate so the client can try again.
			if(response.isSuccess()){
				long bindTrueBeginTime = System.currentTimeMillis();
				bindUser(true, mapping, coAppName, apiRequest, response, "");
				
				action = "termination";
				if(logger.isDebugEnabled()){
					logger.debug(new StringBuilder("=========================================bindUser true cost time [")
														.append(System.currentTimeMillis() - bindTrueBeginTime)
														.append("]==============================================")
														.toString());
				}
			}
			body.put("content", message);
		}
		// The reply's result is "true" only when an activation call ran and succeeded.
		return buildResponse(action, String.valueOf(response != null && response.isSuccess()), coAppName, appWeixinID, body);
	}
	
	/**
	 * When recordOrBind is true, the openID is bound to the app; when false, the submitted mobile
	 * is recorded for background registration. Returns true on success. Exceptions are logged and
	 * turned into false, except the update failure in the record branch.
	 */
	private boolean bindUser(boolean recordOrBind, WeixinMapping mapping, String coAppName, APIRequest apiRequest, IAPIResponse response, String mobile){
		String appWeixinID = apiRequest.getParameter("appWeixinID", ""),
		userOpenID = apiRequest.getParameter("userOpenID", "");
		// An existing mapping is marked bound and timestamped; otherwise a new binding is created
		// through bind.
		if(recordOrBind){//绑定：存在微信映射就修改记录，否则绑定
			try{
				if(mapping != null){
					mapping.setBinding(true);
					//设置绑定时间
					mapping.setBindingTime(System.currentTimeMillis());
					idsCtx.getWeixinMappingManager().update(mapping);
					idsCtx.getLogManager().log(new StringBuilder("绑定用户与微信公众号[")
														.append(appWeixinID)
														.append("]的关系")
														.toString(),
										(mapping != null)? mapping.getUserName() : userOpenID,
										(byte) 2,
										coAppName,
										0,//默认值为0，表明成功
										new StringBuilder("用户手机号已验证通过，用户在微信公众号[")
										.append(appWeixinID)
										.append("]中的openID为[")
										.append(userOpenID)
										.append("]")
										.toString());
					return true;
				}
				idsCtx.getWeixinMappingManager().bind(userOpenID, coAppName, appWeixinID);
				idsCtx.getLogManager().log(new StringBuilder("绑定用户与微信公众号[")
													.append(appWeixinID)
													.append("]的关系")
													.toString(),
													(mapping != null)? mapping.getUserName() : userOpenID,
													(byte) 2,
													coAppName,
													0,//默认值为0，表明成功
													new StringBuilder("用户手机号已验证通过，用户在微信公众号[")
													.append(appWeixinID)
													.append("]中的openID为[")
													.append(userOpenID)
													.append("]")
													.toString());
				return true;
			}catch(Throwable e ){
				logger.error(e.getMessage(), e);
				idsCtx.getLogManager().log(new StringBuilder("绑定用户与微信公众号[")
														.append(appWeixinID)
														.append("]的关系")
														.toString(),
														(mapping != null)? mapping.getUserName() : userOpenID,
														(byte) 2,
														coAppName,
														-1,
														new StringBuilder("用户手机号已验证通过，用户在微信公众号[")
														.append(appWeixinID)
														.append("]中的openID为[")
														.append(userOpenID)
														.append("]，")
														.append(" 异常信息：")
														.append(e.getMessage()).toString()
														);
				return false;
			}
		}else{//记录：存在微信映射就修改手机号码并设置为未注册，否则新增记录
			// Resetting register to false puts an existing mapping back into the set that
			// ReloadRegisterUserThread polls, so a changed number is registered again.
			if(mapping != null){
				//修改手机号码
				mapping.setMobile(mobile);
				// 修改为未注册
				mapping.setRegister(false);
				// An update failure is only logged and the method still returns true, so the
				// caller still replies with the next step.
				try{
					idsCtx.getWeixinMappingManager().update(mapping);
				}catch(Throwable e){
					logger.error("error", e);
				}
				return true;
			}
			try {
				// Creates a new mapping holding the mobile and openID, scoped to the request
				// context, the app and the Weixin ID, with the other two fields left empty.
				idsCtx.getWeixinMappingManager().record(apiRequest.getAPIRequestContext(), mobile, "", userOpenID, coAppName, appWeixinID, "");
				idsCtx.getLogManager().log(new StringBuilder("用户在微信公众号[")
												.append(appWeixinID)
												.append("]中提交了手机号码")
												.toString(),
											"",
											(byte) 2,
											coAppName,
											0,//默认值为0，表明成功
											new StringBuilder("用户手机号已提交待验证，用户在微信公众号[")
											.append(appWeixinID)
											.append("]中的openID为[")
											.append(userOpenID)
											.append("]")
											.toString());
				return true;
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				idsCtx.getLogManager().log(new StringBuilder("用户在微信公众号[")
										.append(appWeixinID)
										.append("]中提交了手机号码")
										.toString(),
										"",
										(byte) 2,
										coAppName,
										0,
										new StringBuilder("用户手机号已提交待验证，用户在微信公众号[")
										.append(appWeixinID)
										.append("]中的openID为[")
										.append(userOpenID)
										.append("]，")
										.append(" 异常信息：")
										.append(e.getMessage()).toString()
										);
				return false;
			}
		}
	}
	
	/**
	 * Reports whether the openID is bound to the given Weixin ID; coAppName is used only in the
	 * error log.
	 */
	private boolean isUserBindAlready(String userOpenID, String appWeixinID, String coAppName){
		try{
			return idsCtx.getWeixinMappingManager().isBind(userOpenID, appWeixinID);
		}catch(IdMException e){
			logger.error(new StringBuilder("error while judge wheather user [")
										.append(userOpenID)
										.append("] is already bind weixin[")
										.append(appWeixinID)
										.append("], coApp [")
										.append(coAppName)
										.append("].").toString(), e);
			return false;
		}
	}
	
	/**
	 * The reply's action also decides isAskNextRequest: "termination" makes it false, and every
	 * other action leaves it true so the client sends another message.
	 */
	private APIResponse buildResponse(String action, String result, String coAppName, String appWeixinID, Map<String, String> body){
		long beginTime = System.currentTimeMillis();
		Map<String, String> map = new HashMap<String, String>();
		boolean isAskNextRequest = true;
		if("termination".equals(action)){
			isAskNextRequest = false;
		}
		map.put("isAskNextRequest", new StringBuilder(String.valueOf(isAskNextRequest)).toString());
		map.put("action", action);
		// Every reply body is marked as plain text; the body map is serialized to a JSON string
		// and nested as a string value inside the outer map.
		body.put("msgType", "text");
		map.put("body", JSONUtil.toJSON((Object) body));
		// For a given IDS URL, action userActivate and Weixin ID W, this builds <ids
		// url>/service?idsServiceType=wxService&type=HaierWeixinAction&action=userActivate&appWeixinID=W,
		// routing the next request back to this action.
		map.put("url", new StringBuilder(String.valueOf(idsCtx.getIDSUrl())).append("/service?idsServiceType=")
													.append("wxService")
													.append("&type=HaierWeixinAction&action=")
													.append(action)
													.append("&appWeixinID=")
													.append(appWeixinID)
													.toString());
		APIResponse response  = new APIResponse();
		//加密响应
		response.setResponseBody(super.encryptResponseInfo(JSONUtil.toJSON((Object) map), coAppName, "", "json"));
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("===================================================return [")
												.append(response.getResponseBody())
												.append("], appName [")
												.append(coAppName)
												.append("], original [")
												.append(JSONUtil.toJSON((Object) map))
												.append("]. buildResponse cost time [")
												.append(System.currentTimeMillis() - beginTime)
												.append("]==================================================")
												.toString());
		}
		return response;
	}

	/**
	 * The request must be decrypted before any field can be read. The decrypted map supplies the
	 * JSON text under "body" and the resolved app under "CoApp".
	 */
	public APIRequest parse(HttpServletRequest request) throws IdMException{
		long beginTime = System.currentTimeMillis();
		//第一步解密请求信息
		Map<String, Object> afterParseMap = decryptRequestBody(request);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("==========================================after decryptRequestBody, cost time [")
										.append(System.currentTimeMillis() - beginTime)
										.append("]=========================================")
										.toString());
		}
		String requestBody = (String) afterParseMap.get("body");
		CoApp coApp = (CoApp) afterParseMap.get("CoApp");
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("original params [")
										.append(requestBody)
										.append("]")
										.toString());
		}
		String action,
		body,
		content,
		toUserName,
		fromUserName;
		//读取请求参数
		action = JSONUtil.getValue(requestBody, "action");
		body = JSONUtil.getValue(requestBody, "body");
		content = JSONUtil.getValue(body, "content");
		toUserName = JSONUtil.getValue(body, "toUserName");
		fromUserName = JSONUtil.getValue(body, "fromUserName");
		//构建APIRequest
		APIRequest apiRequest = new APIRequest(RequestContext.getAPIRequestContext(request));
		//设置参数
		apiRequest.addParameter("action", action);
		apiRequest.addParameter("content", content);
		apiRequest.addParameter("body", body);
		//设置用户的OpenID
		apiRequest.addParameter("userOpenID", fromUserName);
		//设置微信号
		apiRequest.addParameter("appWeixinID", toUserName);
		//如果coApp不为空，则设置coAppName
		if(coApp!=null){
			apiRequest.setAppName(coApp.getCoAppName());
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("==========================================after all parse, cost time [")
										.append(System.currentTimeMillis() - beginTime)
										.append("]==============================================")
										.toString());
		}
		return apiRequest;
	}
	
	/**
	 * The app is resolved from the plain appWeixinID request parameter, which is needed before the
	 * body can be decrypted.
	 */
	protected CoApp findCoApp(HttpServletRequest request) throws IdMException {
		String appWeixinID = RequestUtil.getParameterAndTrim(request, "appWeixinID");
		return findCoAppByWeixinID(appWeixinID);
	}
	
	private CoApp findCoAppByWeixinID(String appWeixinID) throws IdMException{
		long beginTime = System.currentTimeMillis();
		// Asks for the first row only (offset 0, size 1) whose Weixin ID field equals the given
		// ID.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("IDSFLD_IDSEXT_WEIXINID", appWeixinID);
		CoApp coApp = null;
		try{
			coApp = idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
		}catch(Throwable e){
			logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append("], return null;").toString());
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("===================================findCoApp [")
										.append(coApp)
										.append("]  by appWeixinID [")
										.append(appWeixinID)
										.append("], cost time [")
										.append(System.currentTimeMillis() - beginTime)
										.append("].=======================================")
										.toString());
		}
		return coApp;
	}
	
	public String getName() {
		return "HaierWeixinAction";
	}
	
	/**
	 * Polls this node's unregistered Weixin mappings in pages of 100, registers a user for each
	 * one's mobile, and stores the resulting user name back on the mapping.
	 */
	class ReloadRegisterUserThread extends Thread{
		/**
		 * Zero-based page index; the offset is pageNo * 100, so page 2 starts at row 200.
		 */
		private int pageNo = 0;
		public ReloadRegisterUserThread(){
		}
		
		public void run(){
			// Runs until the thread dies, with a one-second pause after each page.
			while(true){
				int maxSize = 100;
				SearchFilter sf = SearchFilter.newSearchFilter(pageNo * maxSize, maxSize);
				// The nodeKey condition limits each node to mappings that carry its own node key.
				sf.addEqCondition("register", false);
				sf.addEqCondition("nodeKey", idsCtx.getNodeKey());
				try{
					PagedList pl  = idsCtx.getWeixinMappingManager().pl(sf);
					if(pl != null && pl.getThisPageTotal()>0){
						List<WeixinMapping> list = pl.getItems();
						for(WeixinMapping mapping : list){
							// Skips any item the query returned that is already marked registered.
							if(mapping.isRegister()){
								continue;
							}
							String mobile = mapping.getMobile();
							//调用api中的用户注册接口
							APIRequest apiRequest = new APIRequest(RequestContext.getLocalRequestContext(mapping.getUserName()));
							apiRequest.addParameter("mobile", mobile);
							apiRequest.setAppName(mapping.getCoAppName());
							long registerBeginTime  = System.currentTimeMillis();
							IAPIResponse response  = new APIResponse();
							try{
								response = idsCtx.getApiServer().process("userRegister", apiRequest, new APIResponse());
							}catch(Throwable e){
								logger.error("error while register.cause we receive many times request from wx that user cannot pass the validate, it does no matter to ids and user, so can ignore.", e);
								// A failed registration skips just this mapping; it stays
								// unregistered and is tried again on a later pass.
								continue;
							}
							long registerAfterTime = System.currentTimeMillis();
							if(logger.isDebugEnabled()){
								logger.debug(new StringBuilder("===============================register cost time [")
																	.append(registerAfterTime - registerBeginTime)
																	.append("]=================================================")
																	.toString());
								logger.debug(new StringBuilder("mapping :")
																	.append(mapping)
																	.append("; idsCtx.getWeixinMappingManager() :")
																	.append(idsCtx.getWeixinMappingManager())
																	.append("; response :")
																	.append(response)
																	.append("; apiRequest :")
																	.append(apiRequest)
																	.append("; noKey : ")
																	.append(idsCtx.getNodeKey())
																	.toString());
							}
							// Only a successful call with a non-empty result, the new user name,
							// updates the mapping.
							if(!response.isSuccess() || StringHelper.isEmpty(response.getResult())){
								continue;
							}
							// The userActivate step in doService reads this user name from the
							// mapping.
							mapping.setUserName(response.getResult());
							mapping.setRegister(true);
							idsCtx.getWeixinMappingManager().update(mapping);
						}
					}else{
						if(logger.isDebugEnabled()){
							logger.debug(new StringBuilder("noKey : ")
														.append(idsCtx.getNodeKey())
														.toString());
						}
						// An empty or null page sets pageNo to -1, and the increment below brings
						// it back to 0, so the scan starts over from the first page.
						pageNo = -1;
					}
				}catch(Throwable e){
					logger.error("error.", e);
				}
				// Runs after both the success and error paths.
				pageNo++;
				try{
					Thread.sleep(1000);
				}catch(Throwable e){
					logger.error("error.", e);
				}
			}
		}
	}
}
