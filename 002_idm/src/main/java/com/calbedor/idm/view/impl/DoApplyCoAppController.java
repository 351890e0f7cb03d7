/*
 * Handles the form that registers a new collaborating application, or updates one that the
 * logged-in applicant already owns. Form parameters are read first, and a root URL is derived from
 * the agent platform. Built-in fields, name uniqueness and validity dates are then checked, and
 * any error forwards back to addCoApp.jsp with messages. Otherwise a CoApp is loaded or created
 * and filled in, its custom fields are validated again, and it is saved through UIService, logged
 * and assigned to a domain. When the user-attribute gateway is open, per-attribute read/write
 * mappings are set, and the CoApp is left on the request.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.coapp.CoAppWrapper;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.domain.IDomainService;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.view.IViewController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 注册协作应用
 * 
 */
public class DoApplyCoAppController implements IViewController {

	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer)
			throws Exception {

		String loginUserName = (String) request.getAttribute("loginUserName");

		User currentUser = (User) request.getAttribute("currentUser"); // login user

		// The applicant comes from the server's login lookup and is later compared with the stored
		// applicant to authorize updates.
		String applicant = idmServer.getLoginUserName(request, response); // applicant

		UIService service = idmServer.getModelService().getUIService();

		IValidateService validateService = idmServer.getModelService()
				.getServiceContext().getValidateService();

		ICustomFieldService fieldService = idmServer.getModelService()
				.getServiceContext().getCustomFieldService();

		// A coAppId greater than zero selects the update path for an existing application; zero or
		// less means a new registration.
		int coAppId = RequestUtil.getParameterAsInt(request, "coAppId");
		boolean againApply = RequestUtil.getParameterAsBool(request,
				"againApply");
		String coAppName = RequestUtil.getParameterSafe(request, "coAppName");
		// The display name is the submitted coAppName, so both uniqueness checks below test the
		// same string, once by display name and once by name.
		String disName = coAppName;

		String coAppDesc = RequestUtil.getParameterSafe(request, "coAppDesc");
		String url = RequestUtil.getParameterSafe(request, "coAppUrl");
		String authnUrl = RequestUtil.getParameterSafe(request,
				"coAppAuthnUrl");
		boolean needAudit = RequestUtil.getParameterAsBool(request, "needAudit");

		String relatedGroupName = RequestUtil.getParameterSafe(request,
				"relatedGroupName");
		String sidFlag = RequestUtil.getParameterSafe(request, "sessionFlag");

		String coAppType = RequestUtil.getParameterSafe(request, "coAppType");
		String agentTechPlat = RequestUtil.getParameterAndTrim(request,
				"agentTechPlat");
		String applyDesc = RequestUtil.getParameterAndTrim(request, "applyDesc");
		String validTime = RequestUtil.getParameterAndTrim(request, "validTime");
		String algorithm = RequestUtil.getParameterAndTrim(request, "algorithm");
		String digestAlgorithm = RequestUtil.getParameterAndTrim(request, "digestAlgorithm");

		String validStartTime = RequestUtil.getParameterAndTrim(request,
				"validStartTime");
		String validEndTime = RequestUtil.getParameterAndTrim(request,
				"validEndTime");
		
		// Both dates are parsed as yyyy-MM-dd but are only checked and stored when validTime
		// equals COAPP_VALIDTIME_CENTAIN.
		long startTime = DateUtil.stringToTimeMillis(validStartTime,
				"yyyy-MM-dd");
		long endTime = DateUtil.stringToTimeMillis(validEndTime,
				"yyyy-MM-dd");

		GlobalConfigMgr configMgr = idmServer.getModelService().getGlobalConfigMgr();
		// Controls only whether a newly created application starts pending or already audited.
		boolean coAppNeedAudit = configMgr.getConfigValueAsBool("sys.coapp.3thparty.join.coapp_need_audit", true);

		String baseUrl = url;
		String rootUrl = "";
		// The root URL appends a platform-specific client path to the submitted URL, e.g. url "x"
		// with ASP.NET gives "x/IdsClient.aspx"; any other platform value, including empty, gets
		// the JSP path.
		if(("PHP".equals(agentTechPlat))){
			rootUrl = url + "/ids_client/ids_client.php";
		}else if(("ASP.NET".equals(agentTechPlat))){
			rootUrl = url + "/IdsClient.aspx";
		}else{
			rootUrl = url + "/ids_client/ids_client.jsp";
		}
		//获取访问IP
		String allowIPs = RequestUtil.getParameterSafe(request, "allowIPs");

		int actionsValue = 0;
		String[] actions = request.getParameterValues("actions");
		// Each checked action is parsed as an integer and OR-ed in, e.g. values 1 and 4 give 5; a
		// non-numeric value throws NumberFormatException.
		if (actions != null && actions.length > 0) {
			for (int i = 0; i < actions.length; i++) {
				actionsValue |= Integer.valueOf(actions[i]).intValue();
			}
		}
		
		//第三方应用开发者的回调地址
		String coAppCallBackUrl = RequestUtil.getParameterAndTrim(request, "coAppCallBackUrl");
		// 校验业务字段
		ValidateItems items = new ValidateItems();
		// The name is validated only for new registrations, because setCoAppName is only called
		// when a CoApp is created below.
		if (coAppId <= 0)
			items.addItem(new ValidateItem("validator_coAppName", "coAppName",
					"协作应用名", coAppName));
		// Federated client types must supply a root URL, a callback URL, a description and an
		// apply reason.
		if(CoAppWrapper.isFederatedClient(coAppType)){
			//应用根地址
			items.addItem(new ValidateItem("validator_url", "coAppUrl", "应用根地址", url));
			//应用回调地址
			items.addItem(new ValidateItem("validator_url", "coAppCallBackUrl", "应用回调地址", coAppCallBackUrl));
			//应用描述
			items.addItem(new ValidateItem("validator_base", "coAppDesc", "应用描述", coAppDesc));
			//申请理由
			items.addItem(new ValidateItem("validator_base", "applyDesc", "申请理由", applyDesc));
		}
		// check if current coapp is simple p3p web coapp.
		if (CoAppWrapper.isSimpleP3PModeCoApp(coAppType)) {
			items.addItem(new ValidateItem("validator_url", "coAppUrl", "主页", url));
			items.addItem(new ValidateItem("validator_base", "coAppDesc", "应用描述", coAppDesc));
			items.addItem(new ValidateItem("validator_base", "applyDesc", "申请理由", applyDesc));
		}
		ActionMessages messages = validateService.validate(items);

		CoApp foundCoApp = idmServer.getServiceContext().getCoAppService()
				.findCoAppByDisName(disName);

		// For a new registration, any existing match is a conflict; for an update, only a match
		// with a different id is.
		if (coAppId <= 0 && foundCoApp != null) {
			messages.addActionMessage(new ActionMessage("coAppName", disName,
					"应用名称已被占用,请重新填写"));
		}

		if (coAppId > 0 && foundCoApp != null
				&& foundCoApp.getCoAppId() != coAppId) {
			messages.addActionMessage(new ActionMessage("coAppName", disName,
					"应用名称已被占用,请重新填写"));
		}

		foundCoApp = idmServer.getServiceContext().getCoAppService()
				.findCoAppByName(coAppName);

		if (coAppId <= 0 && foundCoApp != null) {
			messages.addActionMessage(new ActionMessage("coAppName", coAppName,
					"应用名称已被占用,请重新填写"));
		}

		// 更新
		if (coAppId > 0 && foundCoApp != null
				&& foundCoApp.getCoAppId() != coAppId) {
			messages.addActionMessage(new ActionMessage("coAppName", coAppName,
					"应用名称已被占用,请重新填写"));
		}
		// A fixed validity period requires both dates; without them the range checks further down
		// would work on unparsed values.
		if (CoApp.COAPP_VALIDTIME_CENTAIN.equals(validTime)) {
			if (StringHelper.isEmpty(validStartTime))
				messages.addActionMessage(new ActionMessage("validStartTime",
						validStartTime, "生效时间不允许为空"));
			if (StringHelper.isEmpty(validEndTime))
				messages.addActionMessage(new ActionMessage("validEndTime",
						validEndTime, "失效时间不允许为空"));
		}

		// validTime is put back on the request for the forwarded page, and nothing is saved.
		if (!messages.isEmpty()) { // 当基本验证发生错误时，直接返回
			request.setAttribute("validTime", validTime);
			request.setAttribute("com.calbedor.idm.action_messages",
					messages);
			request.getRequestDispatcher("addCoApp.jsp").forward(request,
					response);
			return;
		}

		// now comes from DateUtil.getThisMorning and is the lower bound that both dates are
		// compared against.
		long now = DateUtil.getThisMorning();
		if (CoApp.COAPP_VALIDTIME_CENTAIN.equals(validTime)) {
			// 添加验证以便于提前向用户提示
			messages = validateService.validate(items); // revalidate
			// The start date is checked against today only for new registrations, so an update may
			// keep an earlier start; the end date and the ordering are checked in both cases, and
			// equal dates fail as not later.
			if (coAppId <= 0 && startTime < now) {
				messages.addActionMessage(new ActionMessage("validStartTime",
						DateUtil.timeToString(startTime), "生效时间不得小于系统当前时间"));// 不得超过当前天
			}

			if (endTime < now) {
				messages.addActionMessage(new ActionMessage("validEndTime",
						DateUtil.timeToString(endTime), "失效时间不得小于系统当前时间"));// 不得超过当前天
			}

			if (startTime >= endTime) {
				messages.addActionMessage(new ActionMessage("validEndTime",
						DateUtil.timeToString(endTime), "失效时间必须大于生效时间"));
			}
			if (!messages.isEmpty()) { // 当基本验证发生错误时，直接返回
				request.setAttribute("com.calbedor.idm.action_messages",
						messages);
				request.getRequestDispatcher("addCoApp.jsp").forward(request, response);
				return;
			}
		}
		String domainName = RequestUtil.getParameterSafe(request, "domainName");
		// 构建协作应用bo
		CoApp coApp = null;
		// An update needs the stored application to exist and its applicant to equal the current
		// applicant; a null applicant is always refused.
		if (coAppId > 0) {
			coApp = service.findCoAppById(coAppId);
			if (coApp == null || applicant == null
					|| !applicant.equals(coApp.getApplicant())) {
				messages.addActionMessage(new ActionMessage("coAppId",
						String.valueOf(coAppId), "无权修改该应用"));
				request.setAttribute("com.calbedor.idm.action_messages",
						messages);
				request.getRequestDispatcher("addCoApp.jsp").forward(request,
						response);
				return;
			}
		} else {
			// Only new applications get a name, creation date, initial status, applicant, guest
			// flag, synchronizer class and a random 12-character secret key.
			coApp = new CoApp();
			coApp.setCoAppName(coAppName);
			coApp.setCreateDate(DateUtil.stringToDate(DateUtil
					.getCurrentDateTime()));

			if (coAppNeedAudit) {
				coApp.setStatus(CoApp.COAPP_STATUS_PENDING); // 待审
			} else {
				coApp.setStatus(CoApp.COAPP_STATUS_AUDITED); // 通过
			}

			coApp.setApplicant(applicant);
			coApp.setAllowIPs(allowIPs);
			coApp.setAllowGuest(true);
			coApp
					.setUserSynchronizer("com.calbedor.idm.model.user.synchronizer.SocketSynchronizer");
			coApp.setRelatedGroupName(relatedGroupName);
			coApp.setNeedAudit(needAudit);
			coApp.setSecretKey(StringHelper.generateRandomCodeMixedNoXXS(12)); // 注册时，系统自动随机生成12位secretkey
		}
		// The fields from here on are written in both paths, so an update overwrites the stored
		// values with the submitted ones.
		coApp.setDisName(disName);
		coApp.setCoAppDesc(coAppDesc);
		coApp.setUrl(url);
		coApp.setBaseUrl(baseUrl);
		coApp.setRootUrl(rootUrl);
		// A blank authentication URL leaves any existing authorization URL untouched.
		if (authnUrl != null && !"".equals(authnUrl)) {
			coApp.setAuthorizationUrl(authnUrl);
		}
		coApp.setAgentTechPlat(agentTechPlat);
		coApp.setSessionFlag(sidFlag);
		// Without a fixed period, validity runs from 0 to COAPP_FOREVER_MAX_VALUE.
		if (CoApp.COAPP_VALIDTIME_CENTAIN.equals(validTime)) {
			coApp.setValidStartTime(startTime);
			coApp.setValidEndTime(endTime);
		} else {
			coApp.setValidStartTime(0L);
			coApp.setValidEndTime(CoApp.COAPP_FOREVER_MAX_VALUE);
		}
		coApp.setApplyDesc(applyDesc);
		coApp.setAlgorithm(algorithm);
		coApp.setDigestAlgorithm(digestAlgorithm);
		coApp.setCallBackURL(coAppCallBackUrl);
		// Filter-mode types are stored as COAPP_TYPE_AGENT; every other type is stored as
		// submitted.
		coApp.setCoAppType(CoAppWrapper.isFilterModeCoApp(coAppType) ? CoApp.COAPP_TYPE_AGENT
				: coAppType);
		// A re-application forces pending status, even over an update or an audit-free new
		// registration.
		if (againApply) {
			coApp.setStatus(CoApp.COAPP_STATUS_PENDING); // 待审			
		}
		
		// 第三方联合认证客户端需生成AppKey和AppSecret
		if (CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT.equals(coAppType)) {
			coApp.setQualifiedName(coAppName);
			coApp.setCallBackURL(coAppCallBackUrl);
			coApp.setAppKey(idmServer.getModelService().getFederatedAuthServer().generateAppKey());
			coApp.setAppSecret(idmServer.getModelService().getFederatedAuthServer().generateAppSecret());
		}
		// 附加自定义字段
		List<CustomField> allAllowedWriteExtendFields = fieldService
				.listCustomFields(CoApp.class, false, true);
		for (CustomField extField : allAllowedWriteExtendFields) {
			// Disabled fields and fields not shown on the apply form are skipped and keep their
			// current values.
			if (!extField.isStatusEnable() || !extField.isDisplayInCoAppApply())
				continue;
			String fieldName = extField.getFieldName();
			String value = RequestUtil.getParameterAndTrim(request, fieldName);
			// Checkbox fields join all checked values with ";", e.g. a and b give "a;b"; if none
			// are checked, the single trimmed parameter stays.
			if ("Checkbox".equals(extField.getFormElementType())) {
				String[] fieldsValue = RequestUtil.getCheckBoxValues(request,
						fieldName);
				if (fieldsValue.length > 0) {
					value = StringHelper.toString(fieldsValue, false, ";");
				}
			}
			// Custom-field checks are appended to the same items list, so the validation below
			// runs the built-in checks again as well.
			fieldService.addValidateItemByMetaData(items, extField, value,
					coApp);
			coApp.setProperty(extField, value);
		}
		ActionMessages extMessages = validateService.validate(items);
		if (!extMessages.isEmpty()) {// 当验证发生错误时，直接返回
			request.setAttribute("com.calbedor.idm.action_messages",
					extMessages);
			request.getRequestDispatcher("addCoApp.jsp").forward(request,
					response);
			return;
		}
		IDomainService domainService = idmServer.getModelService()
				.getServiceContext().getDomainService();

		// 保存协作应用到数据库中
		String sessionId = idmServer.getModelService().getSSOSessionManager()
				.getSSOSession(request, response).getId();
		try {
			// The domain name is set on the object before saving and then assigned once the save
			// has succeeded, for both new and updated applications.
			coApp.setDomainName(domainName);
			if (coAppId > 0) {
				service.updateCoApp(coApp);
				service.log((byte) 3, loginUserName, "更新协作应用"
						+ coApp.getCoAppName(), RequestUtil.getRemoteAddr(
						request, idmServer.getOriginalClientIPHttpHeaderToken()), sessionId);
			} else {
				service.addCoApp(coApp);
				service.log((byte) 3, loginUserName, "注册协作应用"
						+ coAppName, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()),
						sessionId);
			}
			domainService.assign(coApp, domainName);
		} catch (Exception e) {
			throw e;
		}

		// For each attribute the current user may grant on application apply, a checked name_read
		// or name_write box assigns that API permission and an unchecked one deletes it, so the
		// submitted form replaces the previous mapping.
		boolean isOpenUserAttr = idmServer.isUserAttributeGatewayOpen();
		if (isOpenUserAttr) {
			//Set coApp authority to attribute
			List<CustomField> attrs = idmServer.getModelService()
					.getServiceContext().getUserGatewayService()
					.listAllowedAttribute(currentUser,
							CustomFieldOperationType.OPERATION_TYPE_COAPP_APPLY, true, true);
			for (CustomField attr : attrs) {
				boolean isReadChecked = RequestUtil.getParameterAsBool(request, attr.getFieldName()
								+ "_read");
				boolean isWriteChecked = RequestUtil
						.getParameterAsBool(request, attr.getFieldName()
								+ "_write");
				if (isReadChecked) {
					idmServer.getModelService().getUserGatewayManager()
							.updateAssign(coApp,
									CustomFieldOperationType.OPERATION_TYPE_API_READ,
									attr);
				}
				if (isWriteChecked) {
					idmServer.getModelService().getUserGatewayManager()
							.updateAssign(coApp,
									CustomFieldOperationType.OPERATION_TYPE_API_WRITE,
									attr);
				}
				if (!isReadChecked) {
					idmServer.getModelService().getUserGatewayManager()
							.deleteAttrMapping(
									coApp,
									CustomFieldOperationType.OPERATION_TYPE_API_READ,
									attr);
				}
				if (!isWriteChecked) {
					idmServer.getModelService().getUserGatewayManager()
							.deleteAttrMapping(
									coApp,
									CustomFieldOperationType.OPERATION_TYPE_API_WRITE,
									attr);
				}
			}
		}

		// On success no forward happens here; the saved application is only exposed as the coApp
		// attribute.
		request.setAttribute("coApp", coApp);

	}

}
