/*
 * Turns API request parameters into user, group and co-application business objects, and turns
 * results back into XML or string-array responses. The request-to-object builders each finish by
 * calling setObjByCustomField, so custom fields listed by the custom field service are copied from
 * the request after the fixed attributes. Groups are also validated, and the custom field names
 * they declare are checked first. The XML builders all create a body element and pass it to one of
 * two wrappers that add the root element and a timestamped head. The array builders put verifyData
 * first, followed by one name:value entry per property.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.usersource.bo.IUser;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.PasswordUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * util class for process request and build response
 */
public class ProcessorHelper {

	private static final Logger LOG = Logger.getLogger(ProcessorHelper.class);

	/**
	 * Decorate the bodyElement as Xml response
	 * 
	 * @param bodyElement
	 * @param serviceName
	 * @return
	 */
	protected static final String getResponseXML(Element bodyElement, String serviceName) {
		// The body is logged before it is wrapped, so the log shows only the service-specific part
		// and not the head.
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder("getResponseXML-bodyElement:").append(bodyElement.asXML()).toString());
		}
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("idsResponse");
		// The type attribute is left out when serviceName is null or empty; the version and the
		// empty schema attribute are always written.
		if (!StringHelper.isEmpty(serviceName)) {
			rootElement.addAttribute("type", serviceName);
		}

		rootElement.addAttribute("version", "5.0");
		rootElement.addAttribute("schema", "");

		Element headElement = rootElement.addElement("head");
		headElement.addElement("timestamp").setText(DateUtil.getCurrentDateTime());
		// dom4j's two-argument addElement takes a name and a namespace URI, so this adds an empty
		// sequence element in no namespace.
		headElement.addElement("sequence", "");

		// Appending the body last keeps the head before it in the serialized output.
		rootElement.add(bodyElement);

		return document.asXML();
	}

	/**
	 * Decorate the bodyElement as Xml relative to the HTTP_SSO interface.
	 * 
	 * @param bodyElement
	 * @param code
	 * @param serviceType 
	 * @return
	 */
	protected static final String getResponseXMLForHttpSSO(Element bodyElement, int code, String serviceType) {
		// bodyElement may be null here, so both the log call and the append below are guarded.
		if (LOG.isInfoEnabled() && null != bodyElement) {
			LOG.info(new StringBuilder("getResponseXML-bodyElement:").append(bodyElement.asXML()).toString());
		}
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("idsHttpSSOServiceResponse");
		rootElement.addAttribute("type", serviceType);

		rootElement.addAttribute("version", "1.0");

		Element headElement = rootElement.addElement("responseHead");
		headElement.addElement("timestamp").setText(DateUtil.getCurrentDateTime());
		// Unlike the version 5.0 envelope, this one carries the response code in the head rather
		// than in the body.
		headElement.addElement("responseCode").setText(String.valueOf(code));
		if (null != bodyElement) {
			rootElement.add(bodyElement);
		}
		return document.asXML();
	}

	/**
	 * get user info store in a String array according to the user type
	 * 
	 * @param user
	 * @param verifyData
	 * @param idsCtx
	 * @return
	 */
	public static String[] buildUserInfo(IUser user, String verifyData, IDSContext idsCtx) {
		String[] respBodyStrs = null;
		// Only the internal User type is handled; any other IUser implementation, or null, yields
		// a null array that callers must check.
		if (user instanceof User) {
			respBodyStrs = loadInternalUserInfoToStrArray((User) user, verifyData, idsCtx);
		}
		return respBodyStrs;

	}

	/**
	 * set xml node with its content
	 * 
	 * @param itemName
	 * @param itemValue
	 * @param element
	 */
	public static final void buildXMLData(String itemName, String itemValue, Element element) {
		// A null value still produces an empty element, so the item name always appears in the
		// output.
		if (itemValue != null) {
			element.addElement(itemName).setText(itemValue);
		} else {
			element.addElement(itemName);
		}
	}

	/**
	 * convert request to a user according to the service type
	 * 
	 * @param request
	 * @param idsCtx
	 * @param oldUser
	 * @param isAdd
	 *            add or update
	 * @return
	 * @throws IdMException
	 */
	public static User buildUserObjByRequest(IAPIRequest request, IDSContext idsCtx, User oldUser, boolean isAdd)
			throws IdMException {
		User user = null;
		// For updates the caller's existing User is changed in place and returned, so it must be
		// non-null when isAdd is false.
		if (isAdd) {
			user = new User();
		} else {
			user = oldUser;
		}
		// Collects name=value pairs for the debug log only, with the password, encryptPassword and
		// salt values masked.
		StringBuffer userInfos = new StringBuffer();
		for (Iterator<String> iterator = request.getParameterNames().iterator(); iterator.hasNext();) {
			String name = iterator.next();
			String value = request.getParameter(name, "");
			// keep credentials out of the log
			String logValue = ("password".equals(name) || "encryptPassword".equals(name) || "salt".equals(name))
					? "******" : value;
			userInfos.append(new StringBuilder().append(name).append("=").append(logValue).append(",").toString());
			// userName is only accepted when adding, and continue skips the custom field lookup
			// for it; on update a userName parameter falls through to the custom field branch like
			// any other name.
			if (("userName".equals(name)) && (isAdd)) {
				user.setUserName(value);
				continue;
			}
			// confirmedAttrs is not followed by continue, so after being set it also reaches the
			// chain below and the custom field lookup.
			if ((isAdd) && ("confirmedAttrs".equals(name))) {
				user.setConfirmedAttrs(value);
			}
			// On add, salt is skipped here and read when the password parameter is handled, so the
			// pair is applied together whatever order the parameters arrive in. On update, salt,
			// password and encryptPassword get no special handling and are stored only if a custom
			// field of that name exists.
			if ((isAdd) && ("salt".equals(name))) {
				// salt is read together with the password
			}else if (("encryptPassword".equals(name)) && (!StringHelper.isEmpty(value)) && (isAdd)) {
				user.setEncryptPasswd(value);
			} else if (("password".equals(name)) && (isAdd)) {
				// getRandomPassword(8) is passed as the default for getParameter; whether it is
				// used depends on the request implementation.
				String password = request.getParameter(name, PasswordUtil.getRandomPassword(8));
				String salt = request.getParameter("salt", "");
				user.setPasswd(password,salt);
			} else {
				// Any other parameter is stored only when it matches custom field metadata for
				// User that is not system-written; unknown names are ignored without error.
				CustomField customField = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, name);

				if ((customField != null) && (!customField.isSystemWrite())) {
					user.setProperty(customField, value);
				} 
			}
		}
		// An existing non-empty regIP is kept; otherwise the client IP of the request is used.
		if ((isAdd) && (StringHelper.isEmpty(user.getRegIP()))) {
			user.setRegIP(request.getClientIP());
		}

		if (isAdd) {

			// Only added users get the PASSED_NOTREALNAME status here.
			user.setStatus("PASSED_NOTREALNAME");
		}

		// Unlike regIP, this default applies to updates too: an empty regFrom is filled with the
		// calling application's name.
		if (StringHelper.isEmpty(user.getRegFrom())) {
			user.setRegFrom(request.getCoAppName());
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("create user info [").append(userInfos.toString()).append("]").toString());
		}

		// Runs after the loop, so every listed custom field present in the request is written
		// again from the request value.
		setObjByCustomField(user, request, idsCtx);

		return user;
	}

	/**
	 * generate group from request
	 * 
	 * @param apiRequest
	 * @param oldGroup
	 * @param isAdd
	 *            add or update
	 * @param idsCtx
	 * @return
	 * @throws IdMException
	 */
	public static Group parseRequestToGroupObj(IAPIRequest apiRequest, Group oldGroup, boolean isAdd, IDSContext idsCtx)
			throws IdMException {
		Group group = null;
		// As with users, oldGroup must be non-null when isAdd is false, because it is modified in
		// place.
		if (isAdd) {
			group = new Group();
		} else {
			group = oldGroup;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("before set basic attribute , group is [").append(group).append("]")
					.toString());
		}

		for (String key : apiRequest.getParameterNames()) {
			String value = apiRequest.getParameter(key, "");

			// uuid is never copied from the request, so this call cannot set or change it.
			if ("uuid".equals(key)) {
				continue;
			}

			// Request names are mapped to Group property names: groupId to id, groupDisplayName to
			// displayName and groupEmail to groupMail. All other names go to setProperty
			// unchanged.
			if ("groupId".equals(key)) {
				key = "id";
			}

			if ("groupDisplayName".equals(key)) {
				key = "displayName";
			}

			if ("groupEmail".equals(key)) {
				key = "groupMail";
			}

			// parentGroupId uses its own setter instead of going through setProperty.
			if ("parentGroupId".equals(key)) {
				group.setParentId(value);
			} else {
				group.setProperty(key, value);
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("after set basic attribute , group is [").append(group).append("]")
					.toString());
		}

		// Validation runs on the merged object, so on update the stored values of fields absent
		// from the request are checked too; a failure throws IdMException with code -6.
		validateGroupBaseInfo(group, idsCtx);

		// Custom field names are checked and copied only after the basic attributes pass
		// validation.
		group = setCustomFieldToGroupObj(apiRequest, group, idsCtx);

		return group;
	}

	/**
	 * 
	 * 构建Group基础属性信息，便于序列化输出
	 * 
	 * @param group
	 * @param verifyData
	 * @param idsCtx
	 * @return 首项为verifyData，其后为属性数组，属性名与值之间采用英文冒号隔开
	 */
	public static String[] loadGroupInfoToArray(Group group, String verifyData, IDSContext idsCtx) throws IdMException {
		// The group service decides which properties are exposed; the loop keeps the map's
		// iteration order.
		Map groupProperties = idsCtx.getServiceContext().getGroupService().popluateGroupProperties(group);

		ArrayList groupInfos = new ArrayList();
		// Slot 0 is always verifyData, so property entries start at index 1; for verifyData v and
		// a single property name=Dev the result is [v, name:Dev].
		groupInfos.add(verifyData);
		Iterator iter = groupProperties.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();

			// A null value is appended as the text null by StringBuilder.
			Object valueObj = groupProperties.get(key);
			groupInfos.add(new StringBuilder().append(key).append(':').append(valueObj).toString());
			sb.append(key);
			sb.append(':');
			sb.append(valueObj);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("groupInfo =").append(sb.toString()).append("]").toString());
		}
		return (String[]) groupInfos.toArray(new String[0]);
	}

	/**
	 * 
	 * 构建用户属性信息，便于序列化输出
	 * 
	 * @param user
	 * @param verifyData
	 * @param idsCtx
	 * @return 首项为verifyData，其后为属性数组，属性名与值之间采用英文冒号隔开
	 */
	private static String[] loadInternalUserInfoToStrArray(User user, String verifyData, IDSContext idsCtx) {
		// Properties are filtered for API read access through the operation type, and verifyData
		// is also passed to the user service.
		Map userProperties = idsCtx.getServiceContext().getUserService().popluateUserProperties(user, verifyData,
				CustomFieldOperationType.OPERATION_TYPE_API_READ);
		ArrayList userInfos = new ArrayList();
		// Same layout as the group array: verifyData at index 0, then one key:value string per
		// property.
		userInfos.add(verifyData);
		Iterator iter = userProperties.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();

			Object valueObj = userProperties.get(key);
			userInfos.add(new StringBuilder().append(key).append(':').append(valueObj).toString());
			sb.append(key);
			sb.append(':');
			sb.append(valueObj);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("userInfos = [").append(sb.toString()).append("]!").toString());
		}
		return (String[]) userInfos.toArray(new String[0]);
	}

	/**
	 * validate the basic info of group
	 * 
	 * @param group
	 * @param idsCtx
	 * @throws IdMException
	 */
	private static void validateGroupBaseInfo(Group group, IDSContext idsCtx) throws IdMException {
		IValidateService validateService = idsCtx.getServiceContext().getValidateService();
		ValidateItems items = new ValidateItems();

		// Each item names a validator rule, the request field it reports on, a display label and
		// the value to check; all three go through one validate call.
		items.addItem(new ValidateItem("validator_groupName", "groupDisplayName", "机构名称", group.getDisplayName()));

		items.addItem(new ValidateItem("validator_phone", "groupTel", "联系电话", group.getGroupTel()));

		items.addItem(new ValidateItem("validator_groupEmail", "groupEmail", "机构Email", group.getGroupMail()));

		ActionMessages messages = validateService.validate(items);
		// Any message fails the whole group, with code -6 and the combined message text.
		if (!messages.isEmpty()) {
			throw new IdMException(-6, messages.getMessageString());
		}
	}

	/**
	 * apply custom field to group
	 * 
	 * @param apiRequest
	 * @param group
	 * @param idsCtx
	 * @return
	 * @throws IdMException
	 */
	private static Group setCustomFieldToGroupObj(IAPIRequest apiRequest, Group group, IDSContext idsCtx)
			throws IdMException {
		ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();
		// allCustomFields is an optional semicolon-separated list of custom field names declared
		// by the caller; when it is absent the check below returns at once.
		String allCustomFields = apiRequest.getParameter("allCustomFields", null);
		validateCustomeFieldIsExist(allCustomFields, Group.class, fieldService);
		setObjByCustomField(group, apiRequest, idsCtx);
		return group;
	}

	/**
	 * Checks each name in a semicolon-separated list against the custom field names the service
	 * lists for the given type, and throws IdMException at the first unknown one. For "dept;level"
	 * with known names [dept], it throws for level.
	 */
	private static void validateCustomeFieldIsExist(String allfields,
			Class<? extends ICustomFieldBusinessObject> businessObject, ICustomFieldService fieldService)
			throws IdMException {
		if (allfields == null) {
			return;
		}

		String[] customFieldsArray = allfields.split(";");
		// split drops trailing empty strings, so input made only of semicolons gives an empty
		// array and returns here; an empty string gives one empty name, which is still checked.
		if (customFieldsArray.length < 1) {
			return;
		}
		List allUserCustomFieldList = fieldService.listCustomFieldNames(businessObject, false, true);

		// With no custom fields defined for the type, every declared name is accepted.
		if (allUserCustomFieldList.size() < 1) {
			return;
		}
		for (int j = 0; j < customFieldsArray.length; j++) {
			if (!allUserCustomFieldList.contains(customFieldsArray[j])) {
				throw new IdMException(new StringBuilder("custom field : ").append(customFieldsArray[j])
						.append(" is not exist！").toString());
			}
		}
	}

	/**
	 * apply custom fields to the business object
	 * 
	 * @param businessObject
	 * @param apiRequest
	 * @param idsCtx
	 * @throws IdMException
	 */
	private static void setObjByCustomField(ICustomFieldBusinessObject businessObject, IAPIRequest apiRequest,
			IDSContext idsCtx) throws IdMException {
		ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();

		// Custom fields are looked up for the object's runtime class, so the same helper serves
		// users, groups and co-applications.
		List addedFields = fieldService.listCustomFields(businessObject.getClass(), false, true);
		String customFieldName = "";
		for (int i = 0; i < addedFields.size(); i++) {
			CustomField customField = (CustomField) addedFields.get(i);
			// Null entries in the list are logged and skipped rather than failing the request.
			if (customField == null) {
				LOG.warn("customField is null!");
			} else {
				customFieldName = customField.getFieldName();
				// Only fields named in the request are written; fields absent from the request
				// keep their current values.
				boolean isContainCustomField = apiRequest.getParameterNames().contains(customFieldName);
				if (isContainCustomField) {
					String customFieldValue = apiRequest.getParameter(customFieldName, "");
					businessObject.setProperty(customField, customFieldValue);
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder().append("customField name=[").append(customFieldName)
								.append("],value=[").append(customFieldValue).append("]").toString());
					}
				}
			}
		}
	}

	/**
	 * build the simple type xml reponse
	 * 
	 * @param code
	 * @param des
	 * @param result
	 * @param serviceName
	 * @return
	 */
	public static String getSuccessResponseAsXML(int code, String des, String result, String serviceName) {
		Document document = DocumentHelper.createDocument();
		Element bodyElement = document.addElement("response");
		bodyElement.addAttribute("type", "simple");

		bodyElement.addElement("code").setText(String.valueOf(code));
		// The result element is omitted when result is null or empty, and a null description
		// becomes an empty desc element.
		if (!StringHelper.isEmpty(result)) {
			bodyElement.addElement("result").setText(result);
		}
		bodyElement.addElement("desc").setText(des == null ? "" : des);

		return getResponseXML(bodyElement, serviceName);
	}

	/**
	 * build the error type xml reponse
	 * 
	 * @param code
	 * @param des
	 * @param errorClass
	 * @param serviceName
	 * @return
	 */
	public static String getErrorResponseAsXML(int code, String des, String errorClass, String serviceName) {
		Document document = DocumentHelper.createDocument();
		Element bodyElement = document.addElement("response");
		bodyElement.addAttribute("type", "error");
		// Error bodies carry the error class name in place of a result.
		bodyElement.addElement("code").setText(String.valueOf(code));
		bodyElement.addElement("desc").setText(des == null ? "" : des);
		bodyElement.addElement("errClass").setText(errorClass);
		return getResponseXML(bodyElement, serviceName);
	}

	/**
	 * build the response to the empty entity type xml reponse
	 * 
	 * @param code
	 * @param des
	 * @param serviceName
	 * @return
	 */
	public static String getEmptyResponseAsXML(int code, String des, String serviceName) {
		// Builds an entity-typed body with no entity content, wrapped in the version 5.0 envelope.
		Document document = DocumentHelper.createDocument();
		Element bodyElement = document.addElement("response");
		bodyElement.addAttribute("type", "entity");
		bodyElement.addElement("code").setText(String.valueOf(-14));
		bodyElement.addElement("desc").setText(des);
		return getResponseXML(bodyElement, serviceName);
	}

	/**
	 * build the error type xml reponse relative to the HTTP_SSO interface
	 * 
	 * @param code
	 * @param desc
	 * @param serviceType
	 * @return
	 */
	public static String getErrorResponseAsXMLForHttpSSO(int code, String desc, String serviceType) {
		Document document = DocumentHelper.createDocument();
		Element bodyElement = document.addElement("responseBody");
		bodyElement.addAttribute("type", "error");
		// The description becomes the body content, while the code goes into the envelope head
		// through getResponseXMLForHttpSSO.
		bodyElement.addElement("responseContent").setText(desc == null ? "" : desc);
		return getResponseXMLForHttpSSO(bodyElement, code, serviceType);
	}

	/**
	 * 构造CoApp对象
	 * 
	 * @param coApp
	 * @param apiRequest
	 * @param idsCtx
	 * @return
	 * @throws IdMException
	 */
	public static CoApp buildCoAppObj(CoApp coApp, IAPIRequest apiRequest, IDSContext idsCtx) throws IdMException {

		// Missing parameters come back as null for the first six values and as an empty string for
		// the three crypto settings; both count as empty below.
		String coAppName = apiRequest.getParameter("coAppName", null);

		String disName = apiRequest.getParameter("disName", null);

		String needAudit = apiRequest.getParameter("needAudit", null);

		String coAppDesc = apiRequest.getParameter("coAppDesc", null);
		String coAppRootUrl = apiRequest.getParameter("coAppRootUrl", null);

		String coAppUrl = apiRequest.getParameter("coAppUrl", null);

		String algorithm = apiRequest.getParameter("algorithm", "");
		String secretKey = apiRequest.getParameter("secretKey", "");
		String digestAlgorithm = apiRequest.getParameter("digestAlgorithm", "");

		// The secret key is masked in the log, and an empty key is logged as nothing.
		LOG.info(new StringBuilder("coApp add service,").append("coAppName=[").append(coAppName).append("],")
				.append("disName=[").append(disName).append("],").append("needAudit=[").append(needAudit).append("],")
				.append("coAppDesc=[").append(coAppDesc).append("],").append("coAppRootUrl=[").append(coAppRootUrl)
				.append("],").append("coAppUrl=[").append(coAppUrl).append("],").append("algorithm=[")
				.append(algorithm).append("],").append("secretKey=[")
				.append(StringHelper.isEmpty(secretKey) ? "" : "******").append("],")
				.append("digestAlgorithm=[").append(digestAlgorithm).append("]!").toString());
		// A null coApp means add; a non-null one is updated in place.
		if (coApp == null) {
			coApp = new CoApp();
		}

		// coAppName is always assigned from the request, while every other field below changes
		// only when its parameter is non-empty, so absent values keep what the object already
		// holds.
		coApp.setCoAppName(coAppName);
		if (!StringHelper.isEmpty(disName)) {
			coApp.setDisName(disName);
		}
		if (!StringHelper.isEmpty(needAudit)) {
			// new Boolean(String) gives true only for "true", ignoring case; any other non-empty
			// text sets needAudit to false.
			coApp.setNeedAudit(new Boolean(needAudit));
		}
		if (!StringHelper.isEmpty(coAppDesc)) {
			coApp.setCoAppDesc(coAppDesc);
		}
		if (!StringHelper.isEmpty(coAppRootUrl)) {
			coApp.setRootUrl(coAppRootUrl);
		}
		if (!StringHelper.isEmpty(coAppUrl)) {
			coApp.setUrl(coAppUrl);
		}
		if (!StringHelper.isEmpty(algorithm)) {
			coApp.setAlgorithm(algorithm);
		}
		if (!StringHelper.isEmpty(secretKey)) {
			coApp.setSecretKey(secretKey);
		}
		if (!StringHelper.isEmpty(digestAlgorithm)) {
			coApp.setDigestAlgorithm(digestAlgorithm);
		}

		setObjByCustomField(coApp, apiRequest, idsCtx);
		return coApp;
	}

}
