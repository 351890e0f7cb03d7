/*
 * Runs a WeChat official-account conversation that signs a follower up by mobile number and then
 * binds their openID to the resulting user. parse decrypts the incoming callback, lifts action,
 * reply overrides, message text, openID, account ID and scene key into an APIRequest, and
 * doService routes on that action and on whether the openID is already bound. A submitted mobile
 * is stored on a WeixinMapping with register set to false. The ReloadRegisterUserThread started by
 * start polls such mappings, registers a user for each one and writes back the user name, which
 * the later activation step needs. Each reply from buildResponse is encrypted for the co-app and
 * names the next action and callback URL.
 */
package com.calbedor.idm.project.xiamen;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 厦门定制的微信公众号服务入口
 * - 用户关注
 * - 用户点击会员招募
 * - 用户注册（提交手机号）
 * - 用户激活（提交短信验证码），成功后绑定 openID 与用户
 */
public class XiamenWeixinAction extends BaseWeixinAction {
    
    private static Logger logger = Logger.getLogger(XiamenWeixinAction.class);
    /**
     * Holds the background registration thread created in start.
     */
    Thread reloadRegisterUserThread = null;
    
    /**
     * Starts the poller that turns recorded mobile numbers into registered users; until it has
     * processed a mapping, that mapping has no user name for the activation step.
     */
    @Override
    public void start() {
        reloadRegisterUserThread = new ReloadRegisterUserThread();
        reloadRegisterUserThread.setName("TRSIDS_Xiamen_reloadRegisterUserThread");
        reloadRegisterUserThread.start();
    }

    /**
     * Chooses the reply from the binding state and the requested action; each early branch returns
     * a terminal or userRegister step, and only userRegister and userActivate reach the mapping
     * lookup below.
     */
    @Override
    public APIResponse doService(APIRequest apiRequest) throws IdMException {
        // Used only for the debug timing output.
        long beginTime = System.currentTimeMillis();
        Map<String, String> body = new HashMap<String, String>();
        String appWeixinID = apiRequest.getParameter("appWeixinID","");
        String coAppName = apiRequest.getCoAppName();

        // JSON of per-account reply overrides; getContent looks message keys up here before
        // falling back to system messages.
        String params = apiRequest.getParameter("params","");
        // Without a co-app the conversation cannot continue, so the reply ends it and passes an
        // empty co-app name to buildResponse.
        if(StringHelper.isEmpty(coAppName)) {
            logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append("], return null;").toString());
            body.put("content", getContent("xiamen.weixin.unavailable", params));
            return buildResponse(apiRequest,"termination", "true", "", appWeixinID, body);
        }
        String userOpenID = apiRequest.getParameter("userOpenID", "");
        String content = apiRequest.getParameter("content", "");

        // Checked before the action is looked at, so an already bound follower never re-enters
        // registration whatever action arrives; a lookup error counts as not bound.
        boolean userBindAlready = isUserBindAlready(userOpenID, appWeixinID, coAppName);
        String action = apiRequest.getParameter("action", "");
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("=========================================userOpenID [").append(userOpenID).append("] , appWeixinID[").append(appWeixinID)
                .append("], coApp[").append(coAppName).append("], action [").append(action).append("], content [").append(content).append("],")
                .append("userBindAlready [").append(userBindAlready).append("] , isUserBindAlready costTime [").append(System.currentTimeMillis()-beginTime).append("].")
                .append("======================================= ").toString());
        }
        if(userBindAlready) {
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("userOpenID [").append(userOpenID).append("] has already bind appWeixinID[").append(appWeixinID).append("], coApp[")
                .append(coAppName).append("], return .").toString());
            }
            // Bound followers who subscribe or scan get the attention reply, click gets the
            // already-bound reply, and any other action gets the nothing-to-do reply; every case
            // terminates.
            if("subscribe".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {
                body.put("content", getContent("xiamen.weixin.attention.no.bind", params));
            } else if("click".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {
                body.put("content", getContent("xiamen.weixin.user.bind.true", params));
            } else {
                body.put("content", getContent("xiamen.weixin.bind.nothing", params));
            }
            return buildResponse(apiRequest, "termination","true", coAppName, appWeixinID, body);
        } else if("subscribe".equals(action)) {//用户关注公众号后，需录入手机号码。
            idsCtx.getLogManager().log(new StringBuilder("用户关注微信公众号[").append(appWeixinID).append("]").toString(), 
                    userOpenID, (byte) 2, coAppName, 0, new StringBuilder("用户关注微信公众号[").append(appWeixinID).append("]，用户的openID为[").append(userOpenID).append("]").toString());
            body.put("content", getContent("xiamen.weixin.attention", params));
            return buildResponse(apiRequest, "userRegister", "true", coAppName, appWeixinID, body);
        } else if("click".equalsIgnoreCase(action) || "scan".equalsIgnoreCase(action)) {//点击会员招募后，需提交手机号。
            idsCtx.getLogManager().log(new StringBuilder("用户点击微信公众号[").append(appWeixinID).append("]的会员招募").toString(), 
                    userOpenID, (byte) 2, coAppName, 0, new StringBuilder("用户点击微信公众号[").append(appWeixinID).append("]的会员招募，用户的openID为[").append(userOpenID).append("]").toString());
            body.put("content", getContent("xiamen.weixin.click.reg", params));
            return buildResponse(apiRequest, "userRegister", "true", coAppName, appWeixinID, body);
        } else if("termination".equals(action)) {
            body.put("content", getContent("xiamen.weixin.termination", params));
            return buildResponse(apiRequest, "termination", "true", coAppName, appWeixinID, body);
        }
        
        // Stays null unless activation runs, which makes the final result "false" on every other
        // path.
        IAPIResponse response = null;
        String message = "";
        long getBindingBeginTime = System.currentTimeMillis();
        // Null when this openID has never submitted a mobile for this account.
        WeixinMapping mapping = idsCtx.getWeixinMappingManager().getBinding(userOpenID,appWeixinID);
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("========================================getBinding cost time [").append(System.currentTimeMillis()-getBindingBeginTime).append("]==")
                .append("================================================").toString());
        }
        
        //用户注册
        if("userRegister".equals(action)) {
            //先判断提交的手机号合法性
            String validateMobileRules = idsCtx.getGlobalConfigMgr().getConfigValue("sys.mobile.validator.rules");
            // The fallback pattern accepts an optional country or area prefix, an optional area
            // code and then either a 13-prefixed 11-digit number or a 7 to 8 digit local number.
            String regex = "(?:\\(?[0\\+]?\\d{1,3}\\)?)[\\s-]?(?:0|\\d{1,4})[\\s-]?(?:(?:13\\d{9})|(?:\\d{7,8}))"; //默认验证正则
            if(StringHelper.isNotEmpty(validateMobileRules)){
                // The configured value is treated as a set of alternative prefixes, each followed
                // by exactly eight digits; with rules 139|150, the content 13912345678 matches as
                // 139 plus 12345678.
                regex = new StringBuilder("^(").append(validateMobileRules).append(")\\d{8}$").toString();
            }
            Pattern regexPattern = null;
            try{
                regexPattern = Pattern.compile(regex);
            }catch (PatternSyntaxException e){
                logger.error(new StringBuilder("get pattern syntax error while validate item by regex: ")
                        .append(regex).append(", itemKey: mobile")
                        .append(", itemValue: ").append(content)
                        .append(", detail error: ").append(e).toString());
            }
            // matches() requires the whole submitted text to fit the pattern, not just part of it.
            Matcher matchRegexPattern = regexPattern.matcher(content);
            if(!matchRegexPattern.matches()){
                message = getContent("xiamen.weixin.register.false", params, "手机号格式不合法");
                body.put("content", message);
                return buildResponse(apiRequest, action, "false", coAppName, appWeixinID, body);
            }
            
            //视为提交了手机号，将手机号录入IDS系统
            message = getContent("xiamen.weixin.register.true", params, content);
            // Records the mobile on the mapping with register false, which puts it into the
            // background thread's queue; no user exists yet at this point.
            bindUser(false, mapping, coAppName, apiRequest, response, content);
            // The next message from this follower is expected to be the SMS activation code.
            action = "userActivate";
            body.put("content", message);
            return buildResponse(apiRequest, action, "true", coAppName, appWeixinID, body);
        } else {
            // Activation without a recorded mapping sends the follower back to the mobile
            // submission step.
            if(mapping == null) {
                message = getContent("xiamen.weixin.error", params);
                body.put("content", message);
                return buildResponse(apiRequest, "userRegister", "false", coAppName, appWeixinID, body);
            }
            // Filled in by the background thread once registration has succeeded; before that it
            // may still be empty.
            String userName = mapping.getUserName();
            if("userActivate".equals(action)) {
                long userActivateBeginTime = System.currentTimeMillis();
                // Sets the activation API's inputs: the user to activate, the attribute being
                // verified and the code the follower typed.
                apiRequest.addParameter("userName", mapping.getUserName());
                apiRequest.addParameter("attributeName", "mobile");
                apiRequest.addParameter("activationCode", content);
                // Delegates to the API server's userActivate handler; its success flag decides the
                // message key and whether binding follows.
                response = idsCtx.getApiServer().process(action, apiRequest, new APIResponse());
                
                long userActivateEndTime = System.currentTimeMillis();
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("=========================================user activate cost time [")
                            .append(userActivateEndTime - userActivateBeginTime).append("]==============================================").toString());
                }
                // The user is reloaded to learn which co-app registered it and to read its mobile
                // and stored password.
                User user = idsCtx.getUserManager().findByName(userName, "");
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("=========================================findUser cost time [")
                        .append(System.currentTimeMillis() - userActivateBeginTime).append("]==============================================").toString());
                }
                // A user first registered through this co-app gets key xiamen.weixin.activate.true
                // or .false with mobile and decrypted password. One registered elsewhere gets the
                // same key plus ".repeat", with user name and mobile instead.
                if(coAppName.equals(user.getRegCoApp())) {
                    message = getContent(new StringBuilder("xiamen.weixin.activate.").append(response.isSuccess()).toString(), params,
                        user.getMobile(), StringHelper.avoidNull(ReversibleEncryptUtil.decrypt(user.getReversiblePasswd())), response.getDescription());
                } else {
                    message = getContent(new StringBuilder("xiamen.weixin.activate.").append(response.isSuccess()).append(".repeat").toString(), params,
                        user.getUserName(), user.getMobile(), response.getDescription());
                }
                // Only a successful activation binds the openID and ends the conversation; on
                // failure the action stays userActivate, so the follower can send the code again.
                if(response.isSuccess()) {
                    long bindTrueBeginTime = System.currentTimeMillis();
                    bindUser(true, mapping, coAppName, apiRequest, response, "");
                    action = "termination";
                    if(logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("=========================================bindUser true cost time [")
                            .append(System.currentTimeMillis() - bindTrueBeginTime).append("]==============================================").toString());
                    }
                }
                body.put("content", message);
            }
        }
        // Reached after activation or for an unrecognised action with an existing mapping; in the
        // latter case no content was set and the result is "false".
        return buildResponse(apiRequest, action, String.valueOf(response != null && response.isSuccess()), coAppName, appWeixinID, body);
    }
    
    /**
     * Resolves a reply text: a non-empty value for the key inside the params JSON wins, with {0},
     * {1} and so on replaced by the arguments. Otherwise the system message for the key in Chinese
     * is used, and the arguments are handed to that lookup instead.
     */
    private String getContent(String key, String params, Object... args) {
        if(logger.isDebugEnabled()) {
            logger.debug("==============begin to get content===============");
            logger.debug(new StringBuilder("key [").append(key).append("], params [").append(params).append("]. ").toString());
        }
        String value = "";
        try {
            // Any error reading params, including a params value that is not JSON, falls back to
            // the system message.
            value = JSONUtil.getValue(params, key);
        } catch(Throwable e) {
            logger.error(new StringBuilder("key:").append(key).append("; params: ").append(params).toString(), e);
            return idsCtx.getMessage(key, Locale.CHINESE,args);
        }
        if(StringHelper.isEmpty(value)) {
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("value from params [").append(params).append("]  is empty, return system's default setting [")
                    .append(key).append("] . ").toString());
            }
            return idsCtx.getMessage(key, Locale.CHINESE,args);
        } else {
            // Without arguments the override is returned verbatim, placeholders included.
            if(args == null || args.length == 0) {
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("value from params [").append(params).append("]  is [").append(value).append("], contains no args , return it directly .").toString());
                }
                return value;
            } else {
                for(int i=0;i<args.length;i++)
                {
                    // StringBuilder turns a null argument into the text "null", so a missing
                    // mobile shows up that way in the reply.
                    String param = new StringBuilder().append(args[i]).toString();
                    // For i = 2 and argument "abc" the target is "{2}", so argument positions must
                    // match the placeholder numbers in the override.
                    value = StringHelper.replaceStr(value,new StringBuilder("{").append(i).append("}").toString(), param);
                }
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("return [").append(value).append("] after fullfilled by [").append(StringHelper.toString(args)).append("] .").toString());
                }
                return value;
            }
        }
        
    }
    
    /**
     * Two modes share one signature: true marks the follower as bound after a verified code, false
     * records a submitted mobile as awaiting registration. It returns whether the store call
     * succeeded, and exceptions are logged and never thrown to the caller.
     */
    private boolean bindUser(boolean recordOrBind, WeixinMapping mapping, final String coAppName, final APIRequest apiRequest, final IAPIResponse response, String mobile) {
        String appWeixinID = apiRequest.getParameter("appWeixinID", "");
        String userOpenID = apiRequest.getParameter("userOpenID", "");
        String eventKey = apiRequest.getParameter("eventKey", "");
        //当用户扫描二维码的时候，此参数带qrscene_ 去掉
        if(!StringHelper.isEmpty(eventKey)&&eventKey.contains("qrscene_")){
            eventKey = StringHelper.substringByFirstOccurance(eventKey, "qrscene_", "");
        }
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("recordOrBind [").append(recordOrBind).append("], mapping [").append(mapping).append("], coAppName [").append(coAppName)
                .append("], mobile [").append(mobile).append("], appWeixinID [").append(appWeixinID).append("], userOpenID [").append(userOpenID).append("], eventKey [").append(eventKey)
                .append("], apiRequest [").append(apiRequest.outputInfos()).append("] .").toString());
        }
        // Bind mode: flags an existing mapping as bound and timestamps it, or asks the manager's
        // bind to create one when no mapping exists.
        if(recordOrBind) {
            try {
                if(mapping != null) {
                    mapping.setBinding(true);
                    mapping.setBindingTime(System.currentTimeMillis());
                    
                    // An empty scene key leaves the stored properties alone, so a key saved at
                    // mobile submission survives binding.
                    if(!StringHelper.isEmpty(eventKey)) {
                        mapping.setProperties(eventKey);
                    }
                    idsCtx.getWeixinMappingManager().update(mapping);
                } else {
                    idsCtx.getWeixinMappingManager().bind(apiRequest.getAPIRequestContext(), userOpenID, coAppName, appWeixinID, eventKey);
                }
                // The audit entry names the mapped user when a mapping exists and the raw openID
                // otherwise; the success path logs outcome 0 and the catch below logs -1.
                idsCtx.getLogManager().log(new StringBuilder("绑定用户与微信公众号[").append(appWeixinID).append("]的关系").toString(), 
                        mapping!=null?mapping.getUserName():userOpenID, (byte) 2, coAppName, 0, 
                        new StringBuilder("用户手机号已验证通过，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(userOpenID).append("]").toString());
                return true;
            } catch(Throwable e) {
                logger.error(e.getMessage(), e);
                idsCtx.getLogManager().log(new StringBuilder("绑定用户与微信公众号[").append(appWeixinID).append("]的关系").toString(), 
                        mapping!=null?mapping.getUserName():userOpenID, (byte) 2, coAppName, -1, 
                        new StringBuilder("用户手机号已验证通过，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(userOpenID).append("]，")
                            .append(" 异常信息：").append(e.getMessage()).toString());
                return false;
            }
        } else {
            // Record mode: clearing register puts an existing mapping back into the background
            // thread's query, which selects register = false, so a resubmitted mobile is
            // registered again.
            if(mapping != null) {
                mapping.setMobile(mobile);
                mapping.setRegister(false);
                if(!StringHelper.isEmpty(eventKey)) {
                    mapping.setProperties(eventKey);
                }
                // An update failure is only logged and the method still reports success.
                try {
                    idsCtx.getWeixinMappingManager().update(mapping);
                } catch(Throwable e) {
                    logger.error("error", e);
                }
                return true;
            } else {
                try {
                    // Creates a new mapping that holds the mobile and scene key for this openID,
                    // account and co-app.
                    idsCtx.getWeixinMappingManager().record(apiRequest.getAPIRequestContext(),
                            mobile, "", userOpenID, coAppName, appWeixinID, eventKey);
                    idsCtx.getLogManager().log(new StringBuilder("用户在微信公众号[").append(appWeixinID).append("]中提交了手机号码").toString(), 
                            "", (byte) 2, coAppName, 0, 
                            new StringBuilder("用户手机号已提交待验证，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(userOpenID).append("]").toString());
                    return true;
                } catch(Throwable e) {
                    logger.error(e.getMessage(), e);
                    idsCtx.getLogManager().log(new StringBuilder("用户在微信公众号[").append(appWeixinID).append("]中提交了手机号码").toString(), 
                            "", (byte) 2, coAppName, 0, 
                            new StringBuilder("用户手机号已提交待验证，用户在微信公众号[").append(appWeixinID).append("]中的openID为[").append(userOpenID).append("]，")
                                .append(" 异常信息：").append(e.getMessage()).toString());
                    return false;
                }
            }
        }
    }
    
    /**
     * Any IdMException from the lookup is logged and treated as not bound, which routes the
     * follower into registration.
     */
    private boolean isUserBindAlready(String userOpenID, String appWeixinID, String coAppName) {
        try {
            return idsCtx.getWeixinMappingManager().isBind(userOpenID, appWeixinID);
        } catch(IdMException e) {
            logger.error(new StringBuilder("error while judge wheather user [")
                .append(userOpenID).append("] is already bind weixin[").append(appWeixinID).append("], coApp [").append(coAppName).append("].").toString(), e);
        }
        return false;
    }
    
    /**
     * Packs the reply as a map with isAskNextRequest, action, the body as JSON text and the
     * callback URL for the next step, then encrypts it as JSON for the co-app. It also adds
     * msgType "text" to the caller's body map.
     */
    private APIResponse buildResponse(APIRequest apiRequest, String action, String result, String coAppName, String appWeixinID, Map<String, String> body) {
        long beginTime = System.currentTimeMillis();
        Map<String,String> map = new HashMap<String,String>();
        
        //是否需要继续请求
        boolean isAskNextRequest = true;
        // Only "termination" tells the caller to stop sending follow-up requests; every other
        // action keeps the conversation open.
        if("termination".equals(action)) {
            isAskNextRequest = false;
        }
        
        //把 eventKey 附加到下一次请求的 url 上
        String eventKey = apiRequest.getParameter("eventKey", "");
        if(!StringHelper.isEmpty(eventKey)){
            eventKey = new StringBuilder("&eventKey=").append(eventKey).toString();
        }
        
        map.put("isAskNextRequest", new StringBuilder(String.valueOf(isAskNextRequest)).toString());
        map.put("action", action);
        
        body.put("msgType", "text");
        // Re-putting the content leaves the map unchanged; a null content stays null in the JSON.
        String content = body.get("content");
        
        body.put("content", content);
        String bodyJSON = JSONUtil.toJSON((Object) body);
        map.put("body", bodyJSON);
        
        // Produces a URL such as the IDS URL followed by
        // /service?idsServiceType=wxService&type=XiamenWeixinAction&action=userActivate&appWeixinID=ID&eventKey=KEY;
        // the last part is added only when a scene key exists.
        map.put("url", new StringBuilder(String.valueOf(idsCtx.getIDSUrl())).append("/service?idsServiceType=").append("wxService").append("&type=").append(getName()).append("&action=").append(action)
                .append("&appWeixinID=").append(appWeixinID).append(eventKey).toString());
        
        APIResponse response = new APIResponse();
        response.setResponseBody(super.encryptResponseInfo(JSONUtil.toJSON((Object) map), coAppName, "", "json"));
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("===================================================return [").append(response.getResponseBody())
                .append("], appName [").append(coAppName).append("], original [").append(JSONUtil.toJSON((Object) map)).append("]. buildResponse cost time [")
                .append(System.currentTimeMillis() - beginTime).append("]==================================================").toString());
        }
        return response;
    }
    
    /**
     * Any failure while reading the key yields an empty string, so a malformed body degrades to
     * empty parameters instead of an exception.
     */
    private String getValueFromJSON(String json, String key) {
        try {
            return JSONUtil.getValue(json, key);
        } catch(Throwable e) {
            logger.warn(new StringBuilder("error find [").append(key).append("] from [").append(json).append(" .]").toString(), e);
        }
        return "";
    }

    /**
     * Builds the request that doService consumes, from the decrypted body and the co-app found for
     * this account.
     */
    @Override
    public APIRequest parse(HttpServletRequest request) throws IdMException {
        long beginTime = System.currentTimeMillis();
        // Decryption is done by the base class, which returns the plain body under "body" and the
        // matched co-app under "CoApp".
        Map<String, Object> afterParseMap = decryptRequestBody(request);
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("==========================================after decryptRequestBody, cost time [").append(System.currentTimeMillis()-beginTime)
                    .append("]=========================================").toString());
        }
        String requestBody = (String) afterParseMap.get("body");
        CoApp coApp = (CoApp)afterParseMap.get("CoApp");
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("original params [").append(requestBody).append("]").toString());
        }
        // The outer JSON carries action, params and body, and the message fields are read from the
        // nested body JSON.
        String action = getValueFromJSON(requestBody, "action");
        String params = getValueFromJSON(requestBody, "params");
        String body = getValueFromJSON(requestBody, "body");
        String content = getValueFromJSON(body, "content");
        String toUserName = getValueFromJSON(body, "toUserName");
        String fromUserName = getValueFromJSON(body, "fromUserName");
    
        String eventKey = getValueFromJSON(body, "eventKey");
        // Falls back to the query parameter that buildResponse appends to the callback URL.
        if(StringHelper.isEmpty(eventKey)){
            eventKey = RequestUtil.getParameterAndTrim(request, "eventKey", "");
        }
        
        APIRequest apiRequest = new APIRequest(RequestContext.getAPIRequestContext(request));
        apiRequest.addParameter("action", action);
        apiRequest.addParameter("eventKey", eventKey);
        apiRequest.addParameter("params", params);
        apiRequest.addParameter("content", content);
        apiRequest.addParameter("body", body);
        // WeChat's sender is the follower's openID and the receiver is the official account, which
        // is why fromUserName and toUserName map this way.
        apiRequest.addParameter("userOpenID", fromUserName);
        apiRequest.addParameter("appWeixinID", toUserName);
        // With no co-app the app name stays unset, and doService then replies that the service is
        // unavailable.
        if(coApp != null) {
            apiRequest.setAppName(coApp.getCoAppName());
        }
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("==========================================after all parse, cost time [")
                .append(System.currentTimeMillis()-beginTime).append("], apiRequest [")
                .append(apiRequest.outputInfos()).append("]==============================================").toString());
        }
        return apiRequest;
    }

    /**
     * Uses the appWeixinID query parameter, which buildResponse also writes into every callback
     * URL.
     */
    @Override
    protected CoApp findCoApp(HttpServletRequest request) throws IdMException {
        String appWeixinID = RequestUtil.getParameterAndTrim(request, "appWeixinID");
        return findCoAppByWeixinID(appWeixinID);
    }
    
    private CoApp findCoAppByWeixinID(String appWeixinID) throws IdMException {
        long beginTime = System.currentTimeMillis();
       // Offset 0 and size 1 ask for at most one co-app configured with this WeChat account ID.
       SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
       sf.addEqCondition("IDSFLD_IDSEXT_WEIXINID", appWeixinID);
       CoApp coApp = null;
       try {
           coApp =  idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
       } catch(Throwable e) {
           logger.error(new StringBuilder("coapp is null by appWeixinID [").append(appWeixinID).append("], return null;").toString());
       }
       
       if(logger.isDebugEnabled()) {
           logger.debug(new StringBuilder("===================================findCoApp [").append(coApp).append("]  by appWeixinID [").append(appWeixinID).append("], cost time [")
            .append(System.currentTimeMillis()-beginTime).append("].=======================================").toString());
       }
       return coApp;
    }

    @Override
    public String getName() {
        // This name becomes the type parameter of the callback URL, routing follow-up requests
        // back to this action.
        return "XiamenWeixinAction";
    }

    /**
     * Polls unregistered mappings for this node and registers a user for each one's mobile. A
     * registered user's name is stored on the mapping, which is what the activation step in
     * doService reads.
     */
    class ReloadRegisterUserThread extends Thread{
        /**
         * Zero-based page index, advanced once per pass and reset to 0 when a page comes back
         * empty.
         */
        private int pageNo = 0;
        
        public ReloadRegisterUserThread() {
        }

        @Override
        public void run(){
            // Loops for the life of the thread, handling one page of up to 100 mappings and then
            // sleeping one second.
            while(true) {
                int maxSize = 100;
                // The offset is pageNo times 100, so pageNo 2 fetches rows 200 to 299 of the
                // matching mappings.
                SearchFilter sf = SearchFilter.newSearchFilter(pageNo * maxSize, maxSize);
                sf.addEqCondition("register", false);
                // Limits the scan to mappings of this node, so each node registers only its own
                // pending submissions.
                sf.addEqCondition("nodeKey", idsCtx.getNodeKey());
                try{
                    PagedList pl = idsCtx.getWeixinMappingManager().pl(sf);
                    // An empty or missing page sets pageNo to -1, and the increment below turns
                    // that into 0, restarting from the first page.
                    if(pl != null && pl.getThisPageTotal() > 0) {
                        List<WeixinMapping> list = pl.getItems();
                        Iterator<WeixinMapping> items = list.iterator();
                        WeixinMapping mapping = null;
                        while(items.hasNext()) {
                            mapping = items.next();
                            // Guards against a mapping that was already registered between the
                            // query and this point.
                            if(mapping.isRegister()) {
                                continue;
                            }
                            String mobile = mapping.getMobile();
                            // Registration runs under a local request context named after the
                            // mapping's current user name.
                            APIRequest apiRequest = new APIRequest(RequestContext.getLocalRequestContext(mapping.getUserName()));
                            apiRequest.addParameter("mobile", mobile);
                            // A stored scene key is passed to registration as the extra label
                            // attribute.
                            if(!StringHelper.isEmpty(mapping.getProperties())) {
                                apiRequest.addParameter("IDSEXT_EXTRALABEL", mapping.getProperties());
                            }
                            apiRequest.setAppName(mapping.getCoAppName());
                            long registerBeginTime = System.currentTimeMillis();
                            IAPIResponse response = new APIResponse();
                            try {
                                // A failing registration is logged and leaves the empty response
                                // in place, which the check below treats as unsuccessful.
                                response = idsCtx.getApiServer().process("userRegister", apiRequest, new APIResponse());
                            } catch(Throwable e) {//因为微信推送过来很多请求用户自己又不输入验证码， 到时必然出错，所以这边捕获异常。
                                logger.error("error while register.cause we receive many times request from wx that user cannot pass the validate, it does no matter to ids and user, so can ignore.",e);
                            }
                            long registerAfterTime = System.currentTimeMillis();
                            if(logger.isDebugEnabled()) {
                                logger.debug(new StringBuilder("===============================register cost time [").append(registerAfterTime - registerBeginTime)
                                    .append("]=================================================").toString());
                                logger.debug(new StringBuilder("mapping :").append(mapping).append(",mapping.getProperties() [").append(mapping.getProperties())
                                    .append("] ; idsCtx.getWeixinMappingManager() :").append(idsCtx.getWeixinMappingManager()).append("; response :").append(response)
                                    .append("; apiRequest :").append(apiRequest.outputInfos()).append("; noKey : ").append(idsCtx.getNodeKey()).toString());
                            }
                            // An unsuccessful or empty result leaves the mapping unregistered, so
                            // it is tried again on a later pass.
                            if(!response.isSuccess() || StringHelper.isEmpty(response.getResult())) {
                                continue;
                            }
                            // The registration result is taken as the new user name, and setting
                            // register true removes the mapping from later queries.
                            mapping.setUserName(response.getResult());
                            mapping.setRegister(true);
                            
                            // An update failure is caught by the outer handler, which skips the
                            // rest of this page.
                            idsCtx.getWeixinMappingManager().update(mapping);
                        }
                    } else {
                        if(logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder("noKey : ").append(idsCtx.getNodeKey()).toString());
                        }
                        pageNo = -1;
                    }
                } catch(Throwable e) {
                    logger.error("error.",e);
                }
                pageNo ++;
                try{
                    Thread.sleep(1000);
                }catch(Throwable e){
                    logger.error("error.",e);
                }
            }
            
        }
    }
    
}
