/*
 * Runs a chat-driven sign-up and binding flow for users who message a WeChat official account.
 * parse decrypts the forwarded request and copies action, params, content, event key and the
 * sender and account IDs into an APIRequest. doService then uses that request and the user's
 * stored mapping to pick a reply: a user who is not bound submits a mobile number, waits for
 * background registration, then types an activation code that marks the mapping bound. Each reply
 * is an encrypted JSON map whose action and url tell the caller which step to send next. bindUser
 * writes the mapping state, and the thread started by start registers users from mappings saved
 * with register false and stores the resulting user names.
 */
package com.calbedor.idm.haier;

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

public class HaierWeixinAction extends BaseWeixinAction{
	private static Logger logger = Logger.getLogger(HaierWeixinAction.class);

	/**
	 * Background registration worker; it stays null until start runs, and each start call replaces
	 * it with a newly started thread.
	 */
	Thread reloadRegisterUserThread = null;

	@Override
	public void start(){
		reloadRegisterUserThread = new ReloadRegisterUserThread();
		reloadRegisterUserThread.setName("TRSIDS_Haier_reloadRegisterUserThread");
		reloadRegisterUserThread.start();
	}

	@Override
	public APIResponse doService(APIRequest apiRequest) throws IdMException {
		// Used only to report lookup time in debug output.
		long beginTime = System.currentTimeMillis();
		Map<String, String> body = new HashMap<String, String>();

		// parse filled these parameters from the message body: appWeixinID from toUserName,
		// userOpenID from fromUserName, and params as the JSON of per-account reply texts that
		// getContent reads.
		String appWeixinID = apiRequest.getParameter("appWeixinID", "");// 微信公众号编号
		String coAppName = apiRequest.getCoAppName();
		String params = apiRequest.getParameter("params", "");

		// The app name is empty when parse found no CoApp for the account, so the reply ends the
		// session and buildResponse encrypts it with an empty app name.
		if (StringHelper.isEmpty(coAppName)) {
			logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append(
					"], return null;").toString());
			body.put("content", getContent("haier.weixin.unavailable", params));// 回复内容
			return buildResponse(apiRequest, "termination", "true", "", appWeixinID,
					body);// 终止
		}

		String userOpenID = apiRequest.getParameter("userOpenID", "");// 用户openID
		String content = apiRequest.getParameter("content", "");

		// A lookup failure counts as not bound, so the user is sent down the sign-up path rather
		// than getting an error.
		boolean userBindAlready = isUserBindAlready(userOpenID, appWeixinID, coAppName);
		String action = apiRequest.getParameter("action", "");

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("=========================================userOpenID [").append(
					userOpenID).append("] , appWeixinID[").append(appWeixinID).append("], coApp[").append(coAppName).append(
					"], action [").append(action).append("], content [").append(content).append(
					"],userBindAlready [").append(userBindAlready).append("] , isUserBindAlready costTime [").append(System.currentTimeMillis()
					- beginTime).append("].======================================= ").toString());
		}

		// 如果已经绑定
		if (userBindAlready) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("userOpenID [").append(userOpenID).append(
						"] has already bind appWeixinID[").append(appWeixinID).append("], coApp[").append(coAppName).append(
						"], return .").toString());
			}

			// A bound user who subscribes or scans gets the attention.no.bind text, one who clicks
			// gets the user.bind.true text, and any other action gets the default text; every
			// reply here ends the session.
			if ("subscribe".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {
				// 用户刚关注便已经绑定
				body.put("content", getContent("haier.weixin.attention.no.bind", params));// 回复内容
			} else if ("click".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {
				// 点击已绑定微信公众号的菜单
				body.put("content", getContent("haier.weixin.user.bind.true", params));// 回复内容
			} else{
				body.put("content", getContent("hiaer.weixin.bind.nothing", params));// 回复内容
			}

			return buildResponse(apiRequest, "termination", "true", coAppName, appWeixinID,
					body);// 终止
		} else{
			// 用户未绑定微信公众号而进行各类操作
			if ("subscribe".equals(action)) {
				// 用户关注微信公众号而响应的操作
				idsCtx.getLogManager().log(
						new StringBuilder("用户关注微信公众号[").append(appWeixinID).append("]").toString(),
						userOpenID, (byte) 2, coAppName, 0,
						new StringBuilder("用户关注微信公众号[").append(appWeixinID).append("]，用户的openID为[").append(
								userOpenID).append("]").toString());

				// The userRegister action put into the reply and its url makes the user's next
				// message come back as userRegister, so that message is treated as a mobile
				// number.
				body.put("content", getContent("haier.weixin.attention", params));// 回复内容
				return buildResponse(apiRequest, "userRegister", "true", coAppName,
						appWeixinID, body);// 用户注册
			} else if ("click".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {
				idsCtx.getLogManager().log(
						new StringBuilder("用户点击微信公众号[").append(appWeixinID).append("]的会员招募").toString(),
						userOpenID, (byte) 2, coAppName, 0,
						new StringBuilder("用户点击微信公众号[").append(appWeixinID).append("]的会员招募，用户的openID为[").append(
								userOpenID).append("]").toString());

				body.put("content", getContent("haier.weixin.click.reg", params));// 回复内容
				return buildResponse(apiRequest, "userRegister", "true", coAppName,
						appWeixinID, body);// 用户注册
			} else if ("termination".equals(action)) {
				// 终止会话
				body.put("content", getContent("haier.weixin.termination", params));// 回复内容
				// An explicit termination action only sends the closing text; no mapping is read
				// or changed.
				return buildResponse(apiRequest, "termination", "true", coAppName,
						appWeixinID, body);// 终止
			} else {
				IAPIResponse response = null;
				String message="";
				
				long getBindingBeginTime = System.currentTimeMillis();
				// A null mapping means no mobile number has been stored yet for this openID and
				// account pair.
				WeixinMapping mapping = idsCtx.getWeixinMappingManager().getBinding(userOpenID,appWeixinID);
				if(logger.isDebugEnabled()){
					logger.debug(new StringBuilder("========================================getBinding cost time [")
					.append(System.currentTimeMillis() - getBindingBeginTime).append("]================================================").toString());
				}

				// 动作为用户在公众号提交手机号后的操作，content的值为用户输入内容
				if ("userRegister".equals(action)) {
					// 加载全局配置项，验证手机号码，默认为大陆地区手机号码，如果为空则为默认，不为空则为使用正则表达式。
					String validateMobileRules = idsCtx.getGlobalConfigMgr().getConfigValue("sys.mobile.validator.rules");
					// Default mobile pattern: an optional bracketed 0 or + prefix with 1 to 3
					// digits, an area part, then a 13-prefixed or 7 to 8 digit number, with
					// optional spaces or dashes. For example 13812345678 matches as 13, 8 and
					// 12345678.
					String regex = "(?:\\(?[0\\+]?\\d{1,3}\\)?)[\\s-]?(?:0|\\d{1,4})[\\s-]?(?:(?:13\\d{9})|(?:\\d{7,8}))";
					if(StringHelper.isNotEmpty(validateMobileRules)){
						// A configured rule holds only the prefix alternatives, and exactly eight
						// digits must follow. For example the rule 138|139 gives ^(138|139)\d{8}$,
						// which accepts 13812345678.
						regex= "^("+validateMobileRules+")\\d{8}$";
					}

					Pattern regexPattern = null;
					try {
						// A syntax error in a configured rule is logged together with the pattern
						// and the input.
						regexPattern = Pattern.compile(regex);
					} catch (PatternSyntaxException e) {
						logger.error(new StringBuilder(
								"get pattern syntax error while validate item by regex: ").append(regex).append(
								", itemKey: mobile, itemValue: ").append(content).append(", detail error: ").append(e).toString());
					}
					Matcher matchRegexPattern = regexPattern.matcher(content);

					// 手机号码格式不正确后的操作
					if (!matchRegexPattern.matches()) {
						// Placeholder {0} in the register.false text is filled with the format
						// message. The action stays userRegister and nothing is saved, so the
						// user's next message is checked again as a number.
						message=getContent("haier.weixin.register.false", params,
								"手机号格式不合法");//回复内容
						body.put("content",message);// 保存回复内容于返回值响应对象中
						// 如果手机号码格式不合法，则不保存手机号至映射表
						return buildResponse(apiRequest, action, "false", coAppName,
								appWeixinID, body);// 再次要求用户注册
					}
					
					message=getContent("haier.weixin.register.true", params, "");//回复内容
					// Stores the number with register false, either on the existing mapping or as
					// a new record; the background thread later registers the user from it.
					// response is still null here and this path does not read it.
					bindUser(false, mapping, coAppName, apiRequest, response, content);//手机号码已提交，待验证
					// The next message the user sends is treated as the activation code.
					action = "userActivate";// 接下来为验证激活环节
					
					body.put("content",message);// 保存本随业务进度而生成的消息内容于返回值响应对象中
					return buildResponse(apiRequest, action, "true", coAppName, appWeixinID, body);
				}else if(mapping==null){
					// 未找到用户对应的映射数据
					message=getContent("haier.weixin.error", params);//回复内容
					body.put("content",message);// 保存本随业务进度而生成的消息内容于返回值响应对象中.
					
					// Reached by userActivate or any other action when no mapping exists, so the
					// user is sent back to the number step with result false.
					return buildResponse(apiRequest, "userRegister", "false", coAppName,
							appWeixinID, body);//用户需从步骤1开始
				}
				
				// The user name is the value the background thread stored from the registration
				// result.
				String userName=mapping.getUserName();
				
				if ("userActivate".equals(action)) {
					long userActivateBeginTime = System.currentTimeMillis();
					
					// These are added to the incoming request, so the activation call also sees
					// the chat parameters parse set; the code the user typed is passed as
					// activationCode.
					apiRequest.addParameter("userName", mapping.getUserName());
					apiRequest.addParameter("attributeName", "mobile");// 验证方式为通过手机号及动态密码
					apiRequest.addParameter("activationCode", content);
					response = idsCtx.getApiServer().process(action, // 调用激活接口
							apiRequest, new APIResponse());
					
					long userActivateEndTime = System.currentTimeMillis();
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("=========================================user activate cost time [")
								.append(userActivateEndTime-userActivateBeginTime)
								.append("]==============================================").toString());
					}
					
					// The local account is loaded so its mobile number and stored password can be
					// put into the reply.
					User user=idsCtx.getUserManager().findByName(userName, "");// 查找本地用户
					
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("=========================================findUser cost time [")
								.append(System.currentTimeMillis()-userActivateBeginTime)
								.append("]==============================================").toString());
					}
					
					// The reply key is built from the success flag, such as
					// haier.weixin.activate.true. Users registered through this app get {0}
					// mobile, {1} decrypted password and {2} description. Users from another app
					// get the .repeat key with {0} user name, {1} mobile and {2} description.
					if(coAppName.equals(user.getRegCoApp())){
						message=getContent(new StringBuilder("haier.weixin.activate.").append(response.isSuccess()).toString(),
								params,
								user.getMobile(),
								StringHelper.avoidNull(ReversibleEncryptUtil.decrypt(user.getReversiblePasswd())),
								response.getDescription());
					}else{//友好提示，旧用户绑定本应用(微信与本应用原来未建立对应关系)
						message=getContent(new StringBuilder("haier.weixin.activate.").append(response.isSuccess()).append(".repeat").toString(),
								params,
								user.getUserName(),
								user.getMobile(),
								response.getDescription());
					}

					// Only a successful activation marks the mapping bound and ends the session.
					// On failure the action stays userActivate, so the user can type the code
					// again.
					if (response.isSuccess()) {// 如果身份验证成功
						long bindTrueBeginTime = System.currentTimeMillis();
						
						bindUser(true, mapping, coAppName, apiRequest, response, "");
						action = "termination";// 将会话置于终止状态
						
						if(logger.isDebugEnabled()){
							logger.debug(new StringBuilder("=========================================bindUser true cost time [")
									.append(System.currentTimeMillis()-bindTrueBeginTime)
									.append("]==============================================").toString());
						}
					}

					body.put("content",message);// 保存本随业务进度而生成的消息内容于返回值响应对象中
				}
				
				// The result is true only after a successful activation. For any other action with
				// a mapping present, response stays null, the result is false, the action is
				// returned unchanged and body has no content set.
				return buildResponse(apiRequest, action, String.valueOf(response != null && response.isSuccess()), coAppName,
						appWeixinID, body);
			}
		}
	}

	/**
	 * Gets reply text for key. It first looks in the account's params JSON. When parsing throws or
	 * the value is empty, it falls back to the system message for key in the Chinese locale with
	 * the same args. When a custom value has args, each {i} is replaced with args[i]. For example
	 * "code {0}" with args 1234 gives "code 1234".
	 */
	private String getContent(String key, String params, Object ... args){
		if(logger.isDebugEnabled()){
			logger.debug("==============begin to get content===============");
			logger.debug(new StringBuilder("key [").append(key).append("], params [")
					.append(params).append("]. ").toString());
		}

		String value = null;
		try {
			value = JSONUtil.getValue(params, key);
		} catch (Throwable e) {
			logger.error(new StringBuilder("key").append(":").append(key).append("; params: ").append(params).toString(), e);
			return idsCtx.getMessage(key, Locale.CHINESE, args);
		}

		if(StringHelper.isEmpty(value)){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("value from params [")
						.append(params).append("]  is empty, return system's default setting [")
						.append(key).append("] . ").toString());
			}
			return idsCtx.getMessage(key, Locale.CHINESE, args);
		}

		if(args==null || args.length==0){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("value from params [").append(params).append("]  is [").append(value)
						.append("], contains no args , return it directly .").toString());
			}
			return value;
		}

		for(int i = 0; i < args.length; i++){
			// String concatenation turns a null argument into the text null instead of failing.
			String param = args[i] + "";
			value = StringHelper.replaceStr(value, "{" + i + "}", param);
		}
		// Only the number of args is logged, because the filled text can hold a password.
		if(logger.isDebugEnabled()){
			// 填充后的内容可能含有用户密码，不写入日志
			logger.debug(new StringBuilder("return value after fullfilled by [")
					.append(args.length).append("] args .").toString());
		}

		return value;
	}
	
	/**
	 * With recordOrBind true it marks the user bound, updating an existing mapping or creating a
	 * binding. With false it stores the submitted mobile number. It returns false when storing
	 * fails, except that update errors on an existing mapping in the number path are only logged.
	 */
	private boolean bindUser(boolean recordOrBind, WeixinMapping mapping, String coAppName, APIRequest apiRequest,
			IAPIResponse response, String mobile) {
		String appWeixinID = apiRequest.getParameter("appWeixinID", "");// 微信公众号编号
		String userOpenID = apiRequest.getParameter("userOpenID", "");// 用户在微信公众号内的openID号
		String eventKey = apiRequest.getParameter("eventKey", "");

		// When the event key holds the qrscene_ marker, only the text from
		// substringByFirstOccurance is kept; that text is saved as the mapping's properties and
		// later sent as the extra label at registration.
		if(!StringHelper.isEmpty(eventKey)
				&& eventKey.contains("qrscene_")){
			eventKey = StringHelper.substringByFirstOccurance(eventKey,
					"qrscene_", "");
		}

		if(logger.isDebugEnabled()){
			logger
					.debug(new StringBuilder("recordOrBind [").append(recordOrBind).append("], mapping [").append(
							mapping).append("], coAppName [").append(coAppName).append("], mobile [").append(
							mobile).append("], appWeixinID [").append(appWeixinID).append("], userOpenID [").append(
							userOpenID).append("], eventKey [").append(eventKey).append("], apiRequest [").append(
							apiRequest.outputInfos()).append("] .").toString());
		}

		if(recordOrBind){// 记录用户绑定关系
			try {
				// An existing mapping is flagged bound with the current time. Without one, the
				// manager creates the binding from the request context.
				if(mapping != null){
					mapping.setBinding(true);
					mapping.setBindingTime(System.currentTimeMillis());
					if(!StringHelper.isEmpty(eventKey)){
						mapping.setProperties(eventKey);
					}
					idsCtx.getWeixinMappingManager().update(mapping);
					idsCtx.getLogManager().log(
							new StringBuilder("绑定用户与微信公众号[").append(appWeixinID).append("]的关系").toString(),
							((mapping != null) ? mapping.getUserName() : userOpenID), (byte) 2,
							coAppName, 0,
							new StringBuilder("用户手机号已验证通过，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(
									userOpenID).append("]").toString());

					return true;
				} else{
					idsCtx.getWeixinMappingManager().bind(apiRequest.getAPIRequestContext(), userOpenID, coAppName,
							appWeixinID, eventKey);// 记录绑定关系

					idsCtx.getLogManager().log(
							new StringBuilder("绑定用户与微信公众号[").append(appWeixinID).append("]的关系").toString(),
							((mapping != null) ? mapping.getUserName() : userOpenID), (byte) 2,
							coAppName, 0,
							new StringBuilder("用户手机号已验证通过，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(
									userOpenID).append("]").toString());
					return true;
				}
			} catch (Throwable e) {
				// Any failure is logged and also audited with status -1 before returning false.
				logger.error(e.getMessage(), e);

				idsCtx.getLogManager().log(
						new StringBuilder("绑定用户与微信公众号[").append(appWeixinID).append("]的关系").toString(),
						((mapping != null) ? mapping.getUserName() : userOpenID), (byte) 2,
						coAppName, -1,
						new StringBuilder("用户手机号已验证通过，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(
								userOpenID).append("]，" + " 异常信息：").append(e.getMessage())
								.toString());

				return false;
			}
		} else{ //保存用户关系映射信息
			//如果用户已提交过手机号，尚未进行账号激活，则更新手机号字段
			if (mapping != null) {
				// A second number submitted before activation replaces the first, and register is
				// reset to false so the background thread registers again with the new number.
				mapping.setMobile(mobile);
				mapping.setRegister(false);
				if(!StringHelper.isEmpty(eventKey)){
					mapping.setProperties(eventKey);
				}
				// Update errors are only logged, and this path still returns true.
				try {
					idsCtx.getWeixinMappingManager().update(mapping);
				} catch (Throwable e) {
					logger.error("error", e);
				}
				return true;
			}
			// A new mapping is recorded with the mobile number and an empty second field, for the
			// background thread to pick up.
			try {
				//保存用户关系映射信息
				idsCtx.getWeixinMappingManager().record(apiRequest.getAPIRequestContext(), mobile,
						"", userOpenID, coAppName, appWeixinID, eventKey);// 记录用户与微信公众号的关系

				idsCtx.getLogManager().log(
						new StringBuilder("用户在微信公众号[").append(appWeixinID).append("]中提交了手机号码").toString(), "",
						(byte) 2, coAppName, 0,
						new StringBuilder("用户手机号已提交待验证，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(
								userOpenID).append("]").toString());
				return true;
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);

				idsCtx.getLogManager().log(
						new StringBuilder("用户在微信公众号[").append(appWeixinID).append("]中提交了手机号码").toString(), "",
						(byte) 2, coAppName, 0,
						new StringBuilder("用户手机号已提交待验证，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(
								userOpenID).append("]，" + " 异常信息：").append(e.getMessage())
								.toString());
				return false;
			}
		}
	}

	/**
	 * Only IdMException is caught and treated as not bound; other exceptions reach the caller.
	 */
	private boolean isUserBindAlready(String userOpenID, String appWeixinID, String coAppName) {
		boolean isAlreadyBind = false; // 是否已绑定
		try {
			isAlreadyBind = idsCtx.getWeixinMappingManager().isBind(userOpenID, appWeixinID);
		} catch (IdMException e) {
			logger.error(new StringBuilder(
					"error while judge wheather user [").append(userOpenID).append("] is already bind weixin[").append(
					appWeixinID).append("], coApp [").append(coAppName).append("].").toString(), e);
		}
		return isAlreadyBind;
	}
	
	/**
	 * Builds the encrypted reply map. isAskNextRequest is false only for termination. body is the
	 * JSON of msgType text and content. url points back to this service with the next action, for
	 * example
	 * IDSUrl/service?idsServiceType=wxService&type=HaierWeixinAction&action=userActivate&appWeixinID=X&eventKey=K.
	 */
	private APIResponse buildResponse(APIRequest apiRequest, String action, String result,
			String coAppName, String appWeixinID, Map<String, String> body) {
		long beginTime = System.currentTimeMillis();
		Map<String, String> map = new HashMap<String, String>();
		boolean isAskNextRequest = true;
		if("termination".equals(action)){
			isAskNextRequest = false;
		}
		String eventKey = apiRequest.getParameter("eventKey", "");
		if(!StringHelper.isEmpty(eventKey)){
			// The event key is carried in the url so parse can read it again when the next message
			// body lacks one.
			eventKey = new StringBuilder("&eventKey=").append(eventKey).toString();
		}

		map.put("isAskNextRequest", isAskNextRequest + "");
		map.put("action", action);

		body.put("msgType", "text");// 回复内容
		String content = body.get("content");
		// Makes sure the content key exists, with a null value when no reply text was set.
		body.put("content", content);
		String bodyJSON = JSONUtil.toJSON((Object) body);
		map.put("body", bodyJSON);
		
		map.put("url", new StringBuilder(String.valueOf(idsCtx.getIDSUrl())).append("/service?idsServiceType=").append(
				"wxService").append("&type=HaierWeixinAction&action=").append(action)
				.append("&appWeixinID=").append(appWeixinID).append(eventKey).toString());

		APIResponse response = new APIResponse();
		// The whole map is serialised and encrypted for the app, so the caller must decrypt it
		// with that app's settings.
		response.setResponseBody(super.encryptResponseInfo(JSONUtil.toJSON((Object) map), coAppName, "", "json"));
		if(logger.isDebugEnabled()){
			// 未加密的内容可能含有用户密码，不写入日志
			logger.debug(new StringBuilder("===================================================return [")
					.append(response.getResponseBody()).append("], appName [").append(coAppName)
					.append("]. buildResponse cost time [")
					.append(System.currentTimeMillis()- beginTime)
					.append("]==================================================").toString());
		}

		return response;
	}
	
	/**
	 * Returns an empty string on any error, so parse gets empty fields instead of an exception
	 * when a field cannot be read.
	 */
	private String getValueFromJSON(String json, String key){
		try {
			return JSONUtil.getValue(json, key);
		} catch (Throwable e) {
			logger.warn(new StringBuilder("error find [").append(key).append("] from [")
					.append(json).append(" .]").toString(), e);
			return "";
		}
	}

	@Override
	public APIRequest parse(HttpServletRequest request) throws IdMException {
		long beginTime = System.currentTimeMillis();
		// The decrypted map gives the JSON text under body and the matched CoApp under CoApp.
		Map<String, Object> afterParseMap = decryptRequestBody(request);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("==========================================after decryptRequestBody, cost time [")
					.append(System.currentTimeMillis()-beginTime).append("]=========================================").toString());
		}
		String requestBody = (String) afterParseMap.get("body");
		CoApp coApp = (CoApp) afterParseMap.get("CoApp");

		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("original params [")
					.append(requestBody).append("]").toString());
		}

		// action, params and body are top-level fields. body is itself JSON, and content,
		// toUserName, fromUserName and eventKey are read from it.
		String action = getValueFromJSON(requestBody, "action");
		String params = getValueFromJSON(requestBody, "params");
		String body = getValueFromJSON(requestBody, "body");
		String content = getValueFromJSON(body, "content");
		String toUserName = getValueFromJSON(body, "toUserName");
		String fromUserName = getValueFromJSON(body, "fromUserName");

		String eventKey = getValueFromJSON(body, "eventKey");
		if(StringHelper.isEmpty(eventKey)){
			// Falls back to the eventKey query parameter, which buildResponse adds to the url it
			// returns.
			eventKey = RequestUtil.getParameterAndTrim(request, "eventKey", "");
		}
		APIRequest apiRequest = new APIRequest(RequestContext.getAPIRequestContext(request));

		apiRequest.addParameter("action", action);
		apiRequest.addParameter("eventKey", eventKey);
		apiRequest.addParameter("params", params);
		apiRequest.addParameter("content", content);
		apiRequest.addParameter("body", body);
		apiRequest.addParameter("userOpenID", fromUserName);
		apiRequest.addParameter("appWeixinID", toUserName);

		// 提前设置应用名，使doService中能取到coAppName
		if(coApp != null){
			apiRequest.setAppName(coApp.getCoAppName());
		}

		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("==========================================after all parse, cost time [")
					.append(System.currentTimeMillis()-beginTime).append("], apiRequest [")
					.append(apiRequest.outputInfos())
					.append("]==============================================").toString());
		}

		return apiRequest;
	}

	@Override
	protected CoApp findCoApp(HttpServletRequest request) throws IdMException{
		// The account ID comes from the query string, as in the url buildResponse writes.
		String appWeixinID = RequestUtil.getParameterAndTrim(request, "appWeixinID");
		return findCoAppByWeixinID(appWeixinID);
	}

	private CoApp findCoAppByWeixinID(String appWeixinID) throws IdMException {
		//通过weixinID识别所属的coapp
		long beginTime = System.currentTimeMillis();
		// Asks for at most one CoApp whose weixin ID field equals the account ID. Any error is
		// logged and null is returned.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("IDSFLD_IDSEXT_WEIXINID", appWeixinID);
		CoApp coApp = null;
		try {
			coApp = idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
		} catch (Throwable e) {
			logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append(
			"], return null;").toString());
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("===================================findCoApp [").append(coApp)
					.append("]  by appWeixinID [").append(appWeixinID)
					.append("], cost time [").append(System.currentTimeMillis()- beginTime)
					.append("].=======================================").toString());
		}
		return coApp;
	}

	@Override
	public String getName() {
		// Same value as the type parameter in the url that buildResponse writes.
		return "HaierWeixinAction";
	}

	/**
	 * Endless poller that registers users for mappings of this node that have register false and
	 * stores each result as the mapping's user name.
	 */
	class ReloadRegisterUserThread extends Thread{
		/**
		 * Page index for the next query. It is set to -1 when a page comes back empty, so the
		 * increment at the end of the loop restarts paging at 0.
		 */
		private int pageNo = 0;

		public ReloadRegisterUserThread() {
		}

		@Override
		public void run() {
			while (true) {
				int maxSize = 100;
				// Page p covers records p*100 to p*100+99; for example pageNo 2 starts at offset
				// 200.
				SearchFilter sf = SearchFilter.newSearchFilter(pageNo * maxSize, maxSize);
				sf.addEqCondition("register", false);
				sf.addEqCondition("nodeKey", idsCtx.getNodeKey());

				try {
					PagedList pl = idsCtx.getWeixinMappingManager().pl(sf);
					if (pl != null && pl.getThisPageTotal() > 0) {
						List<WeixinMapping> list = pl.getItems();

						for (WeixinMapping mapping : list) {
							// The filter already asks for register false; this check also skips
							// any item that is already registered.
							if (mapping.isRegister()) {
								continue;
							}
							String mobile = mapping.getMobile();

							APIRequest apiRequest = new APIRequest(
									RequestContext.getLocalRequestContext(mapping.getUserName()));
							apiRequest.addParameter("mobile", mobile);
							// The saved event-key text is sent as the extra label for the new
							// account.
							if (!StringHelper.isEmpty(mapping.getProperties())){
								apiRequest.addParameter("IDSEXT_EXTRALABEL", mapping.getProperties());
							}
							apiRequest.setAppName(mapping.getCoAppName());

							long registerBeginTime = System.currentTimeMillis();
							// Starts non-null so the checks below can still run when process
							// throws.
							IAPIResponse response = new APIResponse();
							try {
								response = idsCtx.getApiServer().process("userRegister", // 注册用户
										apiRequest, new APIResponse());
							} catch (Throwable e) {
								logger.error("error while register.cause we receive many times request from wx that user cannot pass the validate, it does no matter to ids and user, so can ignore.", e);
							}
							long registerAfterTime = System.currentTimeMillis();
							if(logger.isDebugEnabled()){
								logger.debug(new StringBuilder("===============================register cost time [")
								.append(registerAfterTime-registerBeginTime)
								.append("]=================================================").toString());
								logger.debug(new StringBuilder("mapping :").append(mapping)
										.append(",mapping.getProperties() [").append(mapping.getProperties())
										.append("] ; idsCtx.getWeixinMappingManager() :").append(
												idsCtx.getWeixinMappingManager()).append("; response :")
										.append(response).append("; apiRequest :")
										.append(apiRequest.outputInfos())
										.append("; noKey : ").append(idsCtx.getNodeKey()).toString());
							}

							// Failed or empty results leave register false, so the mapping is
							// tried again on a later pass.
							if (!response.isSuccess() || StringHelper.isEmpty(response.getResult())) {
								continue;
							}
							// The registration result becomes the user name, and doService later
							// uses it for activation.
							mapping.setUserName(response.getResult());
							mapping.setRegister(true);
							idsCtx.getWeixinMappingManager().update(mapping);
						}
					} else{
						if(logger.isDebugEnabled()){
							logger.debug(new StringBuilder("noKey : ").append(idsCtx.getNodeKey()).toString());
						}
						pageNo =-1;
					}
				} catch (Throwable e) {
					// An error anywhere in the page is logged, and paging still moves on to the
					// next page.
					logger.error("error.", e);
				}
				pageNo++;
				try {
					// Waits one second between pages. An interruption is only logged, so the loop
					// keeps running.
					Thread.sleep(1000);
				} catch (Throwable e) {
					logger.error("error.", e);
				}
			}
		}
	}
}
