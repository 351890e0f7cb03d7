/*
 * Registers a new user from form parameters. It builds a User, gathers messages from password,
 * verification-code, confirmation and custom-field checks, and forwards back to a return page on
 * any error. Otherwise it calls the register service and maps its result code to a prompt. The
 * prompt and a success flag are left as request attributes. The regFlg session attribute is
 * cleared once registration has been attempted.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.ValidateFailException;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.service.user.IPwdCheckService;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.view.IViewController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DoRegisterUserController implements IViewController {
	private static Logger logger = Logger.getLogger(DoRegisterUserController.class);
	public void handleRequest(HttpServletRequest request, HttpServletResponse response,
			IdentityServer idmServer) throws Exception {

		IPwdCheckService pwdCheckService = idmServer.getModelService().getServiceContext().getPassWordCheckService();

		ISSOSession ssoSession = idmServer.getModelService().getSSOSessionManager().getSSOSession(request, response);
		UIService service = idmServer.getModelService().getUIService();
		IValidateService validateService = idmServer.getModelService().getServiceContext().getValidateService();
		ValidateItems items = new ValidateItems();
		String userName = RequestUtil.getParameterAndTrim(request, "userName");
		String caStr = RequestUtil.getParameterAndTrim(request, "caStr");

		// A certificate string already bound to a user aborts registration with an exception
		// before any validation runs.
		if( service.findUserByCAStr( caStr ) != null )
            throw new IdMException("该证书已被使用! (" + caStr + ")");

		String passwd = RequestUtil.getParameterSafe(request, "newPassword");
		String ensurePw = RequestUtil.getParameterSafe(request, "ensurePassword");
		String groupName = RequestUtil.getParameterAndTrim(request, "groupName");
		String regFromUrl = RequestUtil.getParameterAndTrim(request, "regFromUrl");

		User user = new User();
		user.setUserName(userName);
		// The password rule is given the user, which at this point holds only the user name, so
		// the rule can compare the password against it.
		items.addItem(new ValidateItem("validator_password", "newPassword",
				idmServer.getMessage("trsids.validator.password"), passwd, user));
		ActionMessages messages = validateService.validate(items);
		
		if(StringHelper.isEmpty(passwd)){
			messages.addActionMessage(new ActionMessage("ensurePassword", ensurePw,"确认密码不允许为空！"));
		}
		boolean WeakPwdInfos = pwdCheckService.isDisplayWeakPwdInfos(userName, passwd);
		if(WeakPwdInfos){
			
			messages.addActionMessage(new ActionMessage("newPassword", passwd,"不允许使用强度太弱的密码，包括：使用用户名作为密码，使用单一的数字、大写字母、小写字母等"));
		}
		
		// The code check runs only when the registration page shows a verification code; the
		// stored code is cleared afterwards either way, so it can be used only once.
		if(idmServer.getModelService().getVerifyCodeManager().getVerifyCodeConfig().isDisplayVerifyCodeRegPage()){
			if (!idmServer.getModelService().getVerifyCodeManager().checkVerifyCodeIsPassed(request, response)) {
				String verifyCode = RequestUtil.getParameterSafe(request, "verifycode");
				if (StringHelper.isEmpty(verifyCode)) {
					messages.addActionMessage(new ActionMessage("verifycode",verifyCode,"验证码不允许为空"));
				}else{
					messages.addActionMessage(new ActionMessage("verifycode",verifyCode,"验证码不正确"));
				}
				request.setAttribute("com.calbedor.idm.action_messages",messages);				
			}
		}
		ssoSession.setVerifyCode(null);
		
		if (!passwd.equals(ensurePw)){
			messages.addActionMessage(new ActionMessage("ensurePassword", ensurePw,"两次输入的密码不一致"));
		}

		String prompt = null;
		boolean successful = true;


		// When no certificate string is sent, CA is enabled and CA registration does not require
		// one, the user name is used as the certificate string.
		if(StringHelper.isEmpty(caStr) && idmServer.hasCA() && !idmServer.caUserRegNeedCA()){
			user.setCaStr(userName);
		}else{
			user.setCaStr(caStr);
		}
		user.setPasswd(passwd);
		user.setRegIP(RequestUtil.getRemoteAddr(request ,
                idmServer.getOriginalClientIPHttpHeaderToken()));
		user.setStatus("PASSED_NOTREALNAME");
		user.setCreatedDateAsLong(System.currentTimeMillis());

		boolean enableLimitMaxLoginSessionOfUser = idmServer.getModelService().getGlobalConfigMgr().getConfigValueAsBool("sys.ssoSession.user.max.login.session.limit.enable", false);
		// When per-user session limiting is on, new users start with a limit of 0.
		if(enableLimitMaxLoginSessionOfUser){
			user.setMaxLoginSessionNum(0);
		}

		if(!StringHelper.isEmpty(regFromUrl)){
			user.setRegFromUrl(regFromUrl);
		}


        ValidateItems validateItems = new ValidateItems();
        
        ICustomFieldService fieldService = idmServer.getModelService().getServiceContext().getCustomFieldService();
        
        List<CustomField> fields = idmServer.getModelService().getServiceContext().getUserGatewayService()
            .listAllowedAttributeInRegPage(true, true);
        
        for (CustomField field : fields) {
        	String fieldValue = RequestUtil.getParameterAndTrim(request,
        			field.getFieldName());
        	// Checkbox fields submit several values; when any are checked they are joined with ";"
        	// and replace the single trimmed value.
        	if("Checkbox".equals(field.getFormElementType())){
        		String[] fieldsValue = RequestUtil.getCheckBoxValues(request,
            			field.getFieldName());
        		if(fieldsValue.length>0){
        			fieldValue = StringHelper.toString(fieldsValue, false, ";");
        		}        		
        	}
        	fieldService.addValidateItemByMetaData(validateItems, field, fieldValue, user);

        	// Basic attributes are set as User properties; all other fields are stored as
        	// custom-field values.
        	if (field.isBasicAttribute()) {
        		user.setProperty(field, fieldValue);
        	}

        	if (!field.isBasicAttribute()) {
                user.setValueOfCustomField(field.getFieldName(), fieldValue);
        	}
        }

        ActionMessages newMessages = validateService.validate( validateItems );
        messages.addActionMessages( newMessages );

        String regFlg = (String)request.getSession().getAttribute("regFlg");
		String regFrom  = RequestUtil.getParameterAndTrim( request, "regFrom" );

        // The source of registration comes from the Base64-decoded regFlg session value first,
        // then from the regFrom parameter, and defaults to "ids".
        if(!StringHelper.isEmpty(regFlg)){
        	regFrom = Base64Util.decode( regFlg );
        	user.setRegFrom(regFrom);
        }else if( StringHelper.isNotEmpty(regFrom)){
        	user.setRegFrom(regFrom);
        }else{
        	user.setRegFrom("ids");
        }

		// Any message so far stops registration: the failure is logged with "<br>" turned into
		// line breaks, and the request is forwarded to the checked return page.
		if (!messages.isEmpty()) {
			String returnUrl = resolveReturnUrl(RequestUtil.getParameterAndTrim( request,
                    "returnUrl" ));

			String messageDetail = messages.getMessageString();
			if(StringHelper.isNotEmpty(messageDetail) && messageDetail.contains("<br>")){
				messageDetail = StringHelper.replaceStr( messageDetail, "<br>", "\r\n");
			}

								idmServer.getModelService().getLogManager().log(
										new StringBuilder("用户[").append(user.getUserName()).append("]注册失败!").toString(),
                    user.getUserName(),
                    (byte) 2,
                    user.getRegIP(),
                    idmServer.getSSOSessionId(request, response),
                    -1,
                    "N/A",
                    "N/A",
                    messageDetail,
                    LogUtil.getCaller(),
                    "");
									logger.error("fail to register user["+user+"], errorInfo:" + messageDetail);
			request.setAttribute("com.calbedor.idm.action_messages",messages);
			request.getRequestDispatcher( returnUrl).forward(request, response);
			return;
		}

		int result;
        String errorMsg = "";

        try {
            result = idmServer.getServiceContext().getRegisterService()
            .register(user,groupName);
        } catch (IdMException e) {
            // Validation errors from the service are merged into the messages and reported through
            // the return page; other IdMExceptions set result to -1 and keep the text for the
            // failure prompt.
            if( e instanceof ValidateFailException ) {
                messages.addActionMessages(((ValidateFailException) e).getActionMessages());
            }
            result = -1;
            errorMsg = e.getMessage();
        }

        if (!messages.isEmpty()) {
			String returnUrl = resolveReturnUrl(RequestUtil.getParameterAndTrim( request,
					"returnUrl" ));

			request.setAttribute("com.calbedor.idm.action_messages",messages);
			request.getRequestDispatcher( returnUrl).forward(request, response);
			return;
		}
        // Result codes returned by the register service
        if (result == 1009) {
            prompt = "注册成功!";
        } else if (result == 1006){
            prompt = "注册成功!您需要等待管理员开通后才能登录";
        } else if (result == 1007) {
            prompt = "注册成功!您需要激活后才能登录";
        } else if(result == 1048) {
        	prompt = "注册成功!需要激活用户状态";
        } else {
            prompt = "注册失败!" + errorMsg;
            successful = false;
        }
        // Unknown codes, including -1, produce a failure prompt with successful set to false.
        request.setAttribute("prompt", prompt);
        request.setAttribute("successful", successful);
        request.getSession().removeAttribute("regFlg");
	}

	// Keeps the return page relative to the registration pages, outside WEB-INF and META-INF
	private static String resolveReturnUrl(String returnUrl){
		// Returns regUser.jsp for an empty value, an absolute path or any ".." or WEB-INF/META-INF
		// segment, checking only the part before '?'. For example, "a/../x.jsp" is refused, and
		// "done.jsp?x=1" is returned unchanged.
		if(StringHelper.isEmpty(returnUrl)){
			return "regUser.jsp";
		}
		String path = returnUrl;
		int queryIndex = path.indexOf('?');
		if(queryIndex >= 0){
			path = path.substring(0, queryIndex);
		}
		if(path.startsWith("/") || path.startsWith("\\")){
			return "regUser.jsp";
		}
		for(String segment : path.split("[/\\\\]")){
			// Text after ';' in a segment is ignored, so "..;x" is still treated as "..".
			int paramIndex = segment.indexOf(';');
			String name = paramIndex >= 0 ? segment.substring(0, paramIndex) : segment;
			if("..".equals(name) || "WEB-INF".equalsIgnoreCase(name) || "META-INF".equalsIgnoreCase(name)){
				return "regUser.jsp";
			}
		}
		return returnUrl;
	}

}
