/*
 * Base for remote API actions. It wraps parameter access and delegates every response document to
 * ActionResponseHelper, passing itself along. It builds or updates User objects from request
 * parameters after checking custom fields, and renders users and their groups as dom4j XML.
 * setContext must run before any method that reaches idmServer; subclasses supply the sequence id,
 * schema and version.
 */
package com.calbedor.idm.api.remote;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Remote API服务(Action)的基类: 取请求参数, 生成XML应答, 请求与用户对象的相互转换.
 * 构造扩展属性时, 错误码7002表示扩展属性不存在, 7001表示属性值未通过校验.
 */
public abstract class GenericAction implements IService {

	/**
	 * Null until setContext is called; every authentication, user and custom-field method
	 * dereferences it.
	 */
	protected IdentityServer idmServer;

	public void setContext(IdentityServer idmServer) {
		this.idmServer = idmServer;
	}

	/** 服务类型: 缺省为类名去掉Action后首字母小写, 如UserAuthAction为userAuth */
	public String getServiceType() {
		// Example: "UserAuthAction" becomes "UserAuth", then "userAuth". A class named exactly
		// "Action" would leave an empty name, and charAt(0) would then throw.
		String name = getClass().getSimpleName();
		if (name.endsWith("Action")) {
			name = name.substring(0, name.length() - "Action".length());
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	protected abstract String getSequenceId();

	protected abstract String getServiceSchema();

	protected abstract String getServiceVersion();

	//============================================
	// 请求
	//============================================

	protected String getParameter(HttpServletRequest request, String name) {
		return RequestUtil.getParameterAndTrim(request, name, null);
	}

	protected int getParameterAsInt(HttpServletRequest request, String name, int defaultValue) {
		return RequestUtil.getParameterAsInt(request, name, defaultValue);
	}

	protected boolean getParameterAsBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		return RequestUtil.getParameterAsBool(request, name, defaultValue);
	}

	/** 调用服务的应用名 */
	protected String getCoAppName(HttpServletRequest request) {
		return getParameter(request, "appName");
	}

	/** 以用户名和密码认证用户 */
	protected boolean authUser(String sourceName, String userName, String password, String clientIP)
			throws IdMException {
		// Builds the request with the fixed type "userName", the fixed value "ids" and an empty
		// last argument; only isPass() of the result is used.
		return idmServer.getModelService().getAuthenticator()
				.authenticate(new SimpleAuthnRequest("userName", userName, password, sourceName, "ids", clientIP, ""))
				.isPass();
	}

	//============================================
	// 响应
	//============================================

	protected String getResponse(String response, boolean errorInfo) {
		return ActionResponseHelper.getResponse(response, errorInfo, this);
	}

	protected String getResponseXML(Element bodyElement) {
		return ActionResponseHelper.getResponseXML(bodyElement, this);
	}

	protected String getEmptyResponseXML() {
		return ActionResponseHelper.getEmptyResponseXML(this);
	}

	protected String getSimpleResponseXML(int code, String desc) {
		return ActionResponseHelper.getSimpleResponseXML(code, desc, this);
	}

	protected String getErrorResponseXML(int errCode, String errMsg, Class errClass) {
		return ActionResponseHelper.getErrorResponseXML(errCode, errMsg, errClass, this);
	}

	//============================================
	// 用户
	//============================================

	/** 由请求参数(userName、password及用户的属性)构造新用户 */
	protected User createUserObjByRequestForAdd(HttpServletRequest request) throws IdMException {
		User user = new User();
		user.setUserName(getParameter(request, "userName"));
		// The password is copied from the request as given; any change to it is left to the code
		// that stores the user.
		user.setPasswd(getParameter(request, "password"));
		// The registration IP is resolved with the server's configured header token for the
		// original client IP.
		user.setRegIP(RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()));
		user.setRegFrom(getCoAppName(request));
		// Runs last; since it skips userName, the name set above cannot be overwritten by the
		// field loop.
		return setUserProperties(request, user);
	}

	/** 以请求参数中的用户属性(不含用户名和密码)更新用户 */
	protected User updateUserObjByRequestForUpdate(HttpServletRequest request, User user) throws IdMException {
		// Goes through the same field loop as adding a user, but sets no name, password or
		// registration data.
		return setUserProperties(request, user);
	}

	private User setUserProperties(HttpServletRequest request, User user) throws IdMException {
		ICustomFieldService fieldService = idmServer.getModelService().getServiceContext().getCustomFieldService();
		// The existence check runs first, so one unknown name in allCustomFields aborts with 7002
		// before any value is applied.
		validateCustomeFieldIsExist(request, fieldService, "User");
		List fields = idmServer.getModelService().getCustomFieldMetaDataManager().listMetaData(User.class, true, true);
		for (Object obj : fields) {
			CustomField field = (CustomField) obj;
			String name = field.getFieldName();
			// Skips system-written fields, userName, and fields whose parameter is absent, which
			// stay unchanged. A parameter that is present but empty is still validated and set.
			if (field.isSystemWrite() || "userName".equals(name) || !request.getParameterMap().containsKey(name)) {
				continue;
			}
			// Each field is validated just before it is set, so a 7001 failure leaves the fields
			// processed earlier already changed on the user object.
			validateCustomField(fieldService, field, request, "User");
			user.setProperty(field, getParameter(request, name));
		}
		return user;
	}

	/** 请求参数allCustomFields(以;分隔)中的扩展属性都须存在, 否则抛出错误码7002 */
	protected void validateCustomeFieldIsExist(HttpServletRequest request, ICustomFieldService fieldService,
			String boType) throws IdMException {
		String allCustomFields = getParameter(request, "allCustomFields");
		if (StringHelper.isEmpty(allCustomFields)) {
			return;
		}
		// Only the exact string "Group" selects group fields; any other boType, including null, is
		// checked against user fields.
		List names = fieldService.listCustomFieldNames("Group".equals(boType) ? Group.class : User.class, false, true);
		for (String name : allCustomFields.split(";")) {
			// Empty segments are skipped, so "a;;b;" checks only "a" and "b".
			if (name.length() > 0 && !names.contains(name)) {
				throw new IdMException(7002, "扩展属性[" + name + "]不存在!");
			}
		}
	}

	/** 校验请求中该属性的值: 必填属性不能为空, 有校验器时须通过校验, 否则抛出错误码7001 */
	protected void validateCustomField(ICustomFieldService fieldService, CustomField customField,
			HttpServletRequest request, String boType) throws IdMException {
		String value = getParameter(request, customField.getFieldName());
		// The required-field check comes before the validator lookup, so an empty required value
		// fails even when no validator is configured.
		if (customField.isNotNull() && StringHelper.isEmpty(value)) {
			throw new IdMException(7001, "属性[" + customField.getDisplayName() + "]不能为空!");
		}
		String validatorName = customField.getValidatorType();
		// An unset or unknown validator name means the value is accepted without further checks.
		if (StringHelper.isEmpty(validatorName)
				|| idmServer.getModelService().getValidatorMgr().getValidator(validatorName) == null) {
			return;
		}
		// The validator is looked up a second time here rather than reused from the check above.
		ActionMessages messages = idmServer.getModelService().getValidatorMgr().getValidator(validatorName)
				.validate(new ValidateItem(validatorName, customField.getFieldName(), customField.getDisplayName(), value));
		if (!messages.isEmpty()) {
			// All of the validator's messages are joined into a single exception text.
			throw new IdMException(7001, messages.getMessageString());
		}
	}

	/** 用户的全部非敏感属性及其直接所属组织 */
	protected Document createUserResponse(User user, List groups) throws IdMException {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		createUserResponse(rootElement, user, groups);
		return document;
	}

	protected void createUserResponse(Element rootElement, User user, List groups) throws IdMException {
		addUser(rootElement, user,
				idmServer.getModelService().getCustomFieldMetaDataManager().listMetaData(User.class, true, true), groups);
	}

	/** 只含应用coApp可读(apiRead)的用户属性 */
	protected Document createUserResponseAndFilter(User user, CoApp coApp, List groups) throws IdMException {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		// The field list comes from the gateway manager, limited to fields coApp may read through
		// the API; addUser then filters it further.
		addUser(rootElement, user, idmServer.getModelService().getUserGatewayManager().listAllAllowed(coApp,
				CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true), groups);
		return document;
	}

	private void addUser(Element rootElement, User user, List fields, List groups) throws IdMException {
		Element userElement = rootElement.addElement("User");
		for (Object obj : fields) {
			CustomField field = (CustomField) obj;
			// Disabled and sensitive fields are left out whichever list the fields came from.
			if (field.isStatusEnable() && !field.isSensitive()) {
				ActionResponseHelper.buildXMLData(field.getFieldName(), user.getProperty(field), userElement);
			}
		}
		// The Groups element is always written, and it stays empty when groups is null or has no
		// entries.
		Element groupsElement = userElement.addElement("Groups");
		for (int i = 0; groups != null && i < groups.size(); i++) {
			Group group = (Group) groups.get(i);
			Element groupElement = groupsElement.addElement("Group");
			// The element named groupId carries the group's name.
			ActionResponseHelper.buildXMLData("groupId", group.getGroupName(), groupElement);
			ActionResponseHelper.buildXMLData("groupDisplayName", group.getDisplayName(), groupElement);
		}
	}

	/** 用户的扩展属性, 每个属性一个子元素 */
	protected void setCustomFieldToXml(User user, Element element) throws IdMException {
		List fields = idmServer.getModelService().getServiceContext().getCustomFieldService()
				.listCustomFields(User.class, false, true);
		for (Object obj : fields) {
			CustomField field = (CustomField) obj;
			// Skips null entries and disabled fields. Unlike addUser, it does not check whether a
			// field is sensitive.
			if (field != null && field.isStatusEnable()) {
				ActionResponseHelper.buildXMLData(field.getFieldName(), user.getProperty(field), element);
			}
		}
	}

	/** 组织的扩展属性, 形如"属性名:值;" */
	protected String getGroupCustomFieldValues(Group group) throws IdMException {
		StringBuilder values = new StringBuilder();
		List fields = idmServer.getModelService().getServiceContext().getCustomFieldService()
				.listCustomFields(Group.class, false, true);
		for (Object obj : fields) {
			CustomField field = (CustomField) obj;
			// Disabled fields and null values are omitted. An empty value is kept, so the output
			// can look like "dept:sales;level:;".
			String value = field == null || !field.isStatusEnable() ? null : group.getProperty(field);
			if (value != null) {
				values.append(field.getFieldName()).append(':').append(value).append(';');
			}
		}
		return values.toString();
	}
}
