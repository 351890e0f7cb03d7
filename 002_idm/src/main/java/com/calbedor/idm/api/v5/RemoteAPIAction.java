/*
 * Serves one remote API call over HTTP. It builds an APIRequest from a JSON body or from form
 * parameters, and also from the query parameters. It hands that request to the inherited doAction
 * and renders the returned IAPIResponse as XML or JSON, depending on the request's format. The
 * rendered text then goes through encryptResponseInfo. getResType sorts each response into error,
 * simple or entry; an entry response carries a property map whose keys choose the section
 * builders. The XML path appends every section it finds to one response element, while the JSON
 * path stops at the first matching key in a fixed order. Every lookup goes through the inherited
 * idsCtx field, so setContext must run before doService.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.dev4.jdk16.utils.ArrayUtil;
import com.calbedor.dev4.jdk16.utils.JSONBuilder;
import com.calbedor.idm.api.v5.bo.CustomFieldEntry;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppOperation;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.LabelMapping;
import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.data.bo.SSOSession;
import com.calbedor.idm.data.bo.ServerStatus;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.user.ICustomFieldOperator;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.MapUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RemoteAPIAction extends HTTPAPIBaseAction	{
	private static final Logger LOG = Logger.getLogger(RemoteAPIAction.class);
	/**
	 * Parameter names copied into the APIRequest exactly as received. Every other parameter with a
	 * non-null value is collected into a separate map and passed to loadParamsToAPIRequest with
	 * the co-app and charset.
	 */
	private static final String[] PARAMS_RESERVED = new String[] {
		"method",
		"type",
		"appName",
		"idsServiceType",
		"manageServiceTag",
		"charset", 
		"version"
	};

	/**
	 * Stores the context in the inherited idsCtx field, which every builder below reads for app
	 * lookup, custom-field services and permission checks.
	 */
	@Override
	public void setContext( IDSContext idsCtx )	{
		this.idsCtx	= idsCtx;
	}

	/**
	 * Runs one call end to end: build the request, dispatch it, set the IDSCode header, render the
	 * body and encrypt it. If building the request throws IdMException, nothing is dispatched; the
	 * exception's error code becomes the header and the body is an error message in a shape picked
	 * by the raw type parameter.
	 */
	public String doService( HttpServletRequest request , HttpServletResponse response )	throws	Exception{
		recordOriginalRequest(request);
		idsCtx.getApiServer();
		String apiName = request.getParameter( "method" );
		// The trimmed type parameter is used only for the error shape and for encryption. On the
		// success path the body format comes from apiRequest.getFormat(), which was fixed while
		// the request was built.
		String type = RequestUtil.getParameterAndTrim(request, "type");
		
		long beforeBuildRequestTime = System.currentTimeMillis();
		APIRequest apiRequest	= null;
		try	{
			apiRequest = buildHttpAPIRequest( request );
		}catch( IdMException	e )	{
			if (LOG.isDebugEnabled())
				LOG.debug("build apiRequest failed ! reason : " + e);
			int errCode = e.getErrCode();
			response.setHeader("IDSCode", errCode + "");
			if (LOG.isDebugEnabled())
				LOG.debug("build apiRequest failed ! IDSCode : " + errCode );
			String errResponse = buildErrorResponse( errCode , e.getMessage() , apiName , type );
			// No APIRequest exists on this path, so the app name for encryption is read straight
			// from the appName request parameter.
			return encryptResponseInfo( errResponse ,RequestUtil.getParameterAndTrim(request, "appName") , apiName , type );
		}
		if (LOG.isDebugEnabled()){
			LOG.debug("the apiName = " + apiName + "to build APIRequest cost time = " + (System.currentTimeMillis() - beforeBuildRequestTime) + "ms !");
		}

		// The method name and the built request go to the base class, and the returned response
		// supplies both the header code and the content.
		IAPIResponse resp = super.doAction( apiName, apiRequest );

		// The header is set from the response code before rendering starts, so it reflects the
		// dispatched result even if building the body later throws.
		response.setHeader( "IDSCode", resp.getCode() + "" );
		long beforeBuildResponseTime = System.currentTimeMillis();
		String result = buildResponseInfo( apiRequest, resp, apiName );
		if (LOG.isDebugEnabled()){
			LOG.debug("the apiName = " + apiName + "to build reponse cost time = " + (System.currentTimeMillis() - beforeBuildResponseTime) + "ms !");
		}
		long beginEncryptTime = System.currentTimeMillis();
		// Encryption uses the co-app name held by the request. That name comes from the JSON body
		// when one was parsed, so it can differ from any appName query parameter.
		String encryptedResult = encryptResponseInfo(result , apiRequest.getCoAppName() , apiName , type );
		if (LOG.isDebugEnabled()){
			LOG.debug("the apiName = " + apiName + " to encrypting response cost time = " + (System.currentTimeMillis() - beginEncryptTime) + "ms !");
		}
		return encryptedResult;
	}

	@SuppressWarnings("unchecked")
	private APIRequest buildHttpAPIRequest( HttpServletRequest request ) throws	Exception	{
		APIRequest apiRequest = null;
		apiRequest = new APIRequest( RequestContext.getAPIRequestContext( request ));
		String body	= RequestUtil.getRequestBody(request);
		if( LOG.isDebugEnabled())	{
			// the body may carry the secret key, so only its length is logged
			LOG.debug( "httpRequest post params length = " + (body == null ? 0 : body.length()) );
		}
		// Only a non-empty body that JSONUtil accepts as JSON takes the JSON branch. Any other
		// body, including a form body or one that fails the check, falls back to reading appName,
		// secretKey and type from the request parameters.
		if( !StringHelper.isEmpty( body ) && JSONUtil.isJsonFormat(body, null)){			
				buidlPostJsonRequest( apiRequest, body );
		}else{
			String appName	= request.getParameter( "appName" );
			apiRequest.setAppName( appName );
			apiRequest.setSecretKey( RequestUtil.getParameterAndTrim( request, "secretKey" ));
			String format = request.getParameter( "type" );
			// Form requests get format "xml" when no type is given. JSON-body requests get "json"
			// instead, inside buidlPostJsonRequest.
			format = StringHelper.avoidEmpty( format , "xml" );
			apiRequest.setFormat(format);
			
		}
		// The charset is read from the parameters even when a JSON body was parsed. It only
		// affects how the non-reserved parameters are loaded.
		String charset = RequestUtil.getParameterAndTrim(request, "charset");
		// 获取当前应用
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(apiRequest.getCoAppName());

		
		Enumeration keys = request.getParameterNames();
		Map<String,Object> needDecryptParams = new HashMap<String,Object>();
		// Reserved keys are added as-is, even when their value is null. Non-reserved keys go into
		// the map only when their value is non-null.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = request.getParameter(key);
			if(ArrayUtil.contain( PARAMS_RESERVED, key ) ){
				apiRequest.addParameter( key, value );
				continue;
			}
			if(value !=null)
			needDecryptParams.put(key, value);
		}
		
		// This must run before the clientIP lookup below. clientIP is not a reserved name, so it
		// reaches apiRequest only through this call; reading it earlier would always fall back to
		// the remote address.
		loadParamsToAPIRequest(needDecryptParams, coApp, charset, apiRequest, true);
		
		// An explicit clientIP parameter takes precedence over the connection's remote address.
		// version defaults to "v3.5" when absent.
		apiRequest.setClientIP( apiRequest.getParameter( "clientIP", RequestUtil.getRemoteAddr( request )));
		apiRequest.setVersion( apiRequest.getParameter( "version", "v3.5" ));
	
		
		return apiRequest;
	}
	
	@SuppressWarnings("unchecked")
	private void buidlPostJsonRequest( APIRequest apiRequest, String body ) throws	 IdMException	{
		JSONObject jsonObject = JSONObject.fromObject( body );
		Iterator keyIter = jsonObject.keys();
		while( keyIter.hasNext()) {
			Object objKey = keyIter.next();
			Object objValue = jsonObject.get( objKey );
			if( LOG.isDebugEnabled())	{
				// secretKey values are masked in the debug log. All other keys are logged with
				// their values.
				LOG.debug( "build post json request : key = " + objKey  + " , value = " + ("secretKey".equals(objKey) ? "******" : objValue) );
			}
			if( objKey == null )	{
				continue;
			}
			String value = "";
			if( objValue != null )	{
				value = objValue.toString();
			}
			String key = objKey.toString();
			if("appName".equals(key)) {
				apiRequest.setAppName( value );
			}else if("secretKey".equals( key )) {
				apiRequest.setSecretKey( value );
			}else {
				apiRequest.addParameter( key, value );
			}
		}
		// Format is decided here from a "type" key inside the body, defaulting to "json". A type
		// query parameter added later by the reserved-parameter loop does not change it, because
		// the format has already been set.
		apiRequest.setFormat( apiRequest.getParameter( "type", "json" ));
		
	}
	
	/**
	 * Chooses the error body shape from the raw type parameter and the service name. For example,
	 * type "ids/json;charset=utf-8" or method "listUsers" gives a JSON object. Type
	 * "ids/text;charset=utf-8" gives "serviceName:x;code:-1;desc:...;errorClass:...". Anything
	 * else, including a plain "json", gives XML from ProcessorHelper.
	 */
	private String buildErrorResponse( int code, String desc, String serviceName, String type ){
		if( LOG.isDebugEnabled() ){
			LOG.debug( "code=[" + code + "],desc=[" + desc + "],serviceName=[" + serviceName + "],type=[" + type + "]!");
		}
		String errorMessage = "";
		if( "ids/json;charset=utf-8".equals( type ) || "listUsers".equals( serviceName )){
			JSONBuilder jsBuild = new JSONBuilder();
			jsBuild.add("serviceName", serviceName);
			jsBuild.add("code", code);
			jsBuild.add("desc", desc);
			jsBuild.add("errorClass", this.getClass().getName());
			errorMessage = jsBuild.toJSONObjString();
		}else if(  "ids/text;charset=utf-8".equals( type )){
			StringBuilder content = new StringBuilder();
			content.append("serviceName").append(":").append(serviceName).append(";");
			content.append("code").append(":").append(code).append(";");
			content.append("desc").append(":").append(desc).append(";");
			content.append("errorClass").append(":").append(this.getClass().getName());
			errorMessage = content.toString();
		}else{
			errorMessage= ProcessorHelper.getErrorResponseAsXML( code, desc , this.getClass().getName() , serviceName);
		}
		return errorMessage;
	}
	
	/**
	 * The format match is exact and case-sensitive: "xml", "json" and "text" each pick a builder.
	 * Any other value, such as "JSON", produces the invalid-type XML error, whatever format was
	 * requested.
	 */
	private String buildResponseInfo( APIRequest apiRequest, IAPIResponse response, String apiName ) throws IdMException{
		String format = apiRequest.getFormat();
		  if ( "xml".equals( format )){ 
				return buildRemoteAPIAsXML( apiRequest, response, apiName ); 
		  }else if ("json".equals( format ) ){
			return buildRemoteAPIAsJSON( apiRequest, response, apiName );
		  }else if( "text".equals( format )){
			return buildRemoteAPIAsTEXT( response, apiName );
		   }
		return buildErrorTypeInfo(format , apiName );  
	}
	
	/**
	 * Always renders XML with type "error", code -6 and a description that quotes the rejected
	 * format. The error class name is added too, and the whole element is wrapped through
	 * getResponseXML with the service name.
	 */
	private String buildErrorTypeInfo(String format , String serviceName){
		Document document = DocumentHelper.createDocument();
		Element bodyElement = document.addElement("response");
		bodyElement.addAttribute("type", "error");
		bodyElement.addElement( "code" ).setText(String.valueOf( -6 ));
		bodyElement.addElement( "desc" ).setText( "参数错误，响应类型type=" + format + "不合法！" );
		bodyElement.addElement( "errClass" ).setText(this.getClass().getName());
		return ProcessorHelper.getResponseXML( bodyElement, serviceName );
	}
	
	private String buildRemoteAPIAsXML( APIRequest apiRequest, IAPIResponse response, String serviceName ) throws IdMException{
		// Code -9999 is checked before the response type, so such a response always renders the
		// empty shape, even when it carries properties.
		if(-9999 == response.getCode()){
			return ProcessorHelper.getEmptyResponseAsXML(response.getCode(), response.getDescription(), serviceName);
		}

		// getResType yields only "error", "simple" or "entry", so each response falls into one of
		// the three branches below.
		String type = getResType(response);
		if ("error".equals( type )) {
			return ProcessorHelper.getErrorResponseAsXML( response.getCode(), response.getDescription(), response.getErrClassName(), serviceName);
		} else if ("simple".equals( type )) {
			return ProcessorHelper.getSuccessResponseAsXML( response.getCode(), response.getDescription(), response.getResult(), serviceName );
		} else if ("entry".equals( type )) {
			// Each entry response starts from a fresh dom4j document. The root response element is
			// passed on and filled by the entry builder.
			Document document = DocumentHelper.createDocument();
			Element bodyElement = document.addElement("response");
			return buildRemoteAPIEntryAsXML( apiRequest, bodyElement, response, serviceName );
		} else {
			return null;
		}
	}
	
	/**
	 * serviceName, code and desc are always present. result is added only when non-empty. For
	 * entry responses, buildEntryInfoAsJson may add keys and can overwrite code and desc when a
	 * paged-user build fails.
	 */
	private String buildRemoteAPIAsJSON( APIRequest apiRequest, IAPIResponse response, String serviceName ){
		 JSONObject jsonObject = new JSONObject();
		 jsonObject.put("serviceName", serviceName);
		 jsonObject.put("code", response.getCode());
		 jsonObject.put("desc", response.getDescription());
		 if (!StringHelper.isEmpty(response.getResult()))	{
			 jsonObject.put("result", response.getResult());
		 }
		 String type = getResType(response);
		 // A failed response that carries properties is typed "entry" rather than "error", so it
		 // gets no errorClass key.
		 if ("error".equals( type )) {
			 jsonObject.put("errorClass", response.getErrClassName());
		 }
		 if ("entry".equals( type )) {
			 Map<String, Object> properties = response.getProperties();
			 jsonObject = buildEntryInfoAsJson(apiRequest, jsonObject, properties);
		 }
		 return jsonObject.toString();
	}
	
	private String buildRemoteAPIAsTEXT( IAPIResponse response, String serviceName ){//尚未进行开发
		return null;
	}

	/**
	 * Properties take precedence over the success flag. For example, isSuccess() false with an
	 * empty or null property map gives "error". isSuccess() false with one property gives "entry",
	 * and isSuccess() true with no properties gives "simple".
	 */
	private String getResType(IAPIResponse response) {
		Map properties = response.getProperties();
		String type = "simple";
		if (!response.isSuccess()) {
			type = "error";
		}
		if (properties != null && properties.size() > 0) {
			type = "entry";
		}
		return type;
	}

//type=entry时，根据response所保存的内容，组装成不同的内容
	private String buildRemoteAPIEntryAsXML( APIRequest apiRequest, Element bodyElement, IAPIResponse response, String serviceName ) throws IdMException {
		// The entry shape always writes code 0 here, whatever the response code. The sections that
		// follow are independent, so one response can hold several of them, in the order they are
		// checked below.
		bodyElement.addAttribute("type", "entry");
		bodyElement.addElement( "code" ).setText( String.valueOf( 0 ));
		Map<String, Object> properties = response.getProperties();
		if (properties == null || properties.size() < 0) {
			ProcessorHelper.getResponseXML( bodyElement, serviceName );
		}
		List groups = (List) properties.get( "groups" );
		if (groups != null) {
			bodyElement = buildGroupsAsXML( groups, bodyElement );
		}
		// Read up front but used only by the single-user section, where it is written as the
		// groupIdsStr element.
		String groupIdsStr = (String) properties.get("groupIdsStr");
	
		// The "user" property maps each User to the custom fields to render for it. Each key
		// becomes one User element via buildSingleUserInfoAsXML.
		Map<User,List<CustomField>> userInfos = (Map) properties.get("user");
		if(userInfos != null){
			bodyElement = buildSingleUserInfoAsXML(apiRequest,userInfos,groupIdsStr,bodyElement,properties);
		}
		
		Collection<CoApp> coApps = (Collection<CoApp>) properties.get("coApps");
		if(coApps != null){
			bodyElement = buildCoAppInfosAsXML(coApps,bodyElement);
		}

		List<User> userAccess = (List<User> )properties.get("userAccessRank");
		if(userAccess != null){
			bodyElement = buildUserAccessRankingAsXML(userAccess,bodyElement);
		}
		
		List<CustomField> customFields = (List<CustomField >)properties.get("customFields");
		if(customFields != null){
			bodyElement = buildCustomFieldInfoAsXML(customFields, bodyElement);
		}
		List<CustomField> fieldList = (List<CustomField>)properties.get("fieldList");
		if (fieldList != null) {			
		  	Class clazz = (Class) properties.get("clazz");
			List resultList = (List) properties.get("resultList");
			String coAppName = (String) properties.get("coAppName");
			bodyElement = buildObjectInfoAsXML(clazz, resultList, fieldList, coAppName, bodyElement);
			
		}
		ServerStatus serverStatus = (ServerStatus) properties.get("status");
		if (serverStatus != null) {
			bodyElement = buildServerStatusAsXML(serverStatus, bodyElement);
		}
		// startPos and maxResult are parsed from toString(), so they may be stored as Integer or
		// as numeric String. An absent key gives 0, and a non-numeric value throws
		// NumberFormatException. The paged users, SSO, log and bill sections all share these two
		// values.
		Object startObj = properties.get("startPos");
		Object maxResultObj = properties.get("maxResult");
		int startPos = 0;
		int maxResult = 0;
		if (startObj != null) {
			startPos = Integer.parseInt(startObj.toString());
		}
		if (maxResultObj != null) {
			maxResult = Integer.parseInt(maxResultObj.toString());
		}
		List<User> usersOfOnePaged = (List<User>) properties.get("users");
		if (usersOfOnePaged != null) {
			// When "users" is present, "total" must also be present as an Integer. A missing value
			// throws NullPointerException on unboxing, and another type throws ClassCastException.
			int total  = (Integer) properties.get("total");
			CoApp coApp = (CoApp) properties.get("coApp");
			bodyElement = buildPagedUsersInfosAsXML(coApp, usersOfOnePaged, startPos, maxResult, total, bodyElement);
		}
		
		PagedList SoSessions = (PagedList) properties.get("SoSessions");
		if (SoSessions != null) {
			bodyElement = buildPagedSSOAsXML(SoSessions, bodyElement, startPos, maxResult);
		}
		PagedList logs = (PagedList) properties.get("logs");
		if (logs != null) {
			bodyElement = buildUserAccessLogsAsXML(logs, startPos, maxResult, bodyElement);
		}
		
		PagedList bills = (PagedList) properties.get("bills");
		if (bills != null) {
			bodyElement = buildUserBillsAsXML(bills, startPos, maxResult, bodyElement);
		}
		
		// The page counters are written only as part of the label section and the external element
		// section, each of which writes them before its own data.
		Object currPageObj = properties.get("currPage");
		Object totPageObj = properties.get("totalPage");
		Object totalRecordObj = properties.get("totalRecord");
		List<LabelMapping> labelObjectl = (List<LabelMapping>) properties.get("labelObjects");
		if (labelObjectl != null) {
			createLabelObjects(currPageObj, totPageObj, totalRecordObj, labelObjectl, bodyElement);
		}
		
		List<AccountMapping> accountMappings = (List<AccountMapping>) properties.get("accountMappings");
		if (accountMappings != null) {
			CoApp proxyApp = (CoApp) properties.get("proxyApp");
			bodyElement = buildProxyAccountMappingAsXML(accountMappings, proxyApp, bodyElement);
		}
		
		Element externalElement = (Element)properties.get("externalElement");
		if(externalElement!=null){
			if (currPageObj != null) {
				ProcessorHelper.buildXMLData( "currPage", currPageObj.toString(), bodyElement );
			}
			if (totPageObj != null) {
				ProcessorHelper.buildXMLData( "totalPage", totPageObj.toString(), bodyElement );
			}
			if (totalRecordObj != null) {
				ProcessorHelper.buildXMLData( "totalRecord", totalRecordObj.toString(), bodyElement );
			}
			// The external element is appended as given, after the page counters, so it ends up as
			// the last child written by this section.
			bodyElement.add(externalElement);
		}
		return ProcessorHelper.getResponseXML( bodyElement, serviceName );
	}
	/**
	 * Writes one proxyMapping element per account mapping. The proxy app's name and URLs are
	 * repeated in every element, so proxyApp must be non-null whenever the list is non-empty.
	 */
	private Element buildProxyAccountMappingAsXML(List<AccountMapping> accountMappings, CoApp proxyApp, Element bodyElement) {
		for(AccountMapping accountMapping:accountMappings){
			Element mappingElement = bodyElement.addElement("proxyMapping");
			ProcessorHelper.buildXMLData("proxyUserName", accountMapping.getProxyLoginUserNameValue(), mappingElement);
			ProcessorHelper.buildXMLData("proxyUserPwd", accountMapping.getProxyLoginPasswordValue(), mappingElement);
			ProcessorHelper.buildXMLData("displayName", accountMapping.getDisplayName(), mappingElement);
			ProcessorHelper.buildXMLData("proxyAppName", proxyApp.getCoAppName(), mappingElement);
			ProcessorHelper.buildXMLData("url", proxyApp.getUrl(), mappingElement);
			ProcessorHelper.buildXMLData("proxyLoginActionUrl", proxyApp.getProxyLoignActionURL(), mappingElement);
			ProcessorHelper.buildXMLData("proxyLogoutActionUrl", proxyApp.getProxyLogoutActionURL(), mappingElement);
			ProcessorHelper.buildXMLData("isDefaultBindedUser", Boolean.toString(accountMapping.isDefaultBindedUser()), mappingElement);
		}
		return bodyElement;
	}

	/**
	 * Writes currPage, totalPage and totalRecord first, each only when present. Then it adds one
	 * data element per label mapping, holding its object type, attribute name and attribute value.
	 */
	private void createLabelObjects(Object currPageObj,Object totPageObj, Object totalRecordObj, List<LabelMapping> labelObjects, Element bodyElement) {
		if (currPageObj != null) {
			ProcessorHelper.buildXMLData( "currPage", currPageObj.toString(), bodyElement );
		}
		if (totPageObj != null) {
			ProcessorHelper.buildXMLData( "totalPage", totPageObj.toString(), bodyElement );
		}
		if (totalRecordObj != null) {
			ProcessorHelper.buildXMLData( "totalRecord", totalRecordObj.toString(), bodyElement );
		}
		for (LabelMapping labelMapping : labelObjects) {
			Element dataElement = bodyElement.addElement("data");
			ProcessorHelper.buildXMLData("objectType", labelMapping.getObjectType(),
							dataElement);
			ProcessorHelper.buildXMLData("attributeName",
									labelMapping.getAttributeName(), dataElement);
			ProcessorHelper.buildXMLData("attributeValue",
									labelMapping.getAttributeValue(), dataElement);
								
		}
	}
	
	/**
	 * The list is raw, and each element is cast to Group, so any other element type throws
	 * ClassCastException. Each group gets its own Group child, filled by getGroupInfo.
	 */
	private Element buildGroupsAsXML( List groups, Element bodyElement )throws IdMException{
		Group group;
		for (int i = 0; i < groups.size(); i++) {
			group = (Group) groups.get( i );
			Element groupElement = bodyElement.addElement("Group");
			getGroupInfo(group,groupElement);
		}
		return bodyElement;
	}

	private void getGroupInfo(Group group, Element bodyElement)throws IdMException {
		ProcessorHelper.buildXMLData( "groupId", group.getGroupName(), bodyElement );
		ProcessorHelper.buildXMLData( "groupDisplayName", group.getDisplayName(), bodyElement );
		ProcessorHelper.buildXMLData( "groupEmail", group.getGroupMail(), bodyElement );
		// The parent id is written through String.valueOf, so it appears as its decimal or object
		// text.
		ProcessorHelper.buildXMLData( "parentGroupId", String.valueOf( group.getParentId()), bodyElement );
		ProcessorHelper.buildXMLData( "groupTel", group.getGroupTel(), bodyElement );
		ProcessorHelper.buildXMLData( "groupDesc", group.getGroupDesc(), bodyElement );
		ProcessorHelper.buildXMLData( "nextNodeIsEndNode", String.valueOf( group.isNextNodeIsEndNode() ), bodyElement );
		String allCustomFieldStr =  getGroupCustomFieldValues(group);
		ProcessorHelper.buildXMLData( "allCustomField", allCustomFieldStr, bodyElement );//所有扩展字段
	}
	
	/**
	 * Concatenates "name:value;" for every enabled Group custom field whose value on this group is
	 * non-null. For example, fields dept=Sales and level=3 give "dept:Sales;level:3;". The field
	 * list is fetched once per call, and a failure to list it propagates as IdMException.
	 */
	private String getGroupCustomFieldValues(Group group)throws IdMException{
		StringBuffer  allCustomFieldStr = new StringBuffer();
		ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();
		List addedUserFields = fieldService.listCustomFields( Group.class, false, true );
		for( int i = 0; i < addedUserFields.size(); i++ ) {
			CustomField customField = (CustomField) addedUserFields.get( i );
			if( customField != null && customField.isStatusEnable() ) {
				String customFieldName = customField.getFieldName();
				String customFieldValue = group.getProperty(customField);
				if(customFieldValue!=null){
					allCustomFieldStr.append(customFieldName).append(":");
					allCustomFieldStr.append(customFieldValue).append(";");
				}
			}
		}
		LOG.debug("allCustomFieldStr=[" + allCustomFieldStr.toString() + "]");
		return allCustomFieldStr.toString();
	}
	
	/**
	 * Builds the same "name:value;" string as the group variant, but for CoApp custom fields. If
	 * listing the fields fails, it logs the error and returns "", so the rest of the CoApp element
	 * is still rendered.
	 */
	private String getCoAppCustomFieldValues(CoApp coApp) {
		StringBuffer  allCustomFieldStr = new StringBuffer();
		ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();
		List addedCoAppFields = new ArrayList();
		try {
			addedCoAppFields = fieldService.listCustomFields( CoApp.class, false, true );
		} catch (IdMException e) {
			LOG.error("failed to list coapp's all customFields. ", e);
			return "";
		}
		for( int i = 0; i < addedCoAppFields.size(); i++ ) {
			CustomField customField = (CustomField) addedCoAppFields.get( i );
			if( customField != null && customField.isStatusEnable() ) {
				String customFieldName = customField.getFieldName();
				String customFieldValue = coApp.getProperty(customField);
				if(customFieldValue!=null){
					allCustomFieldStr.append(customFieldName).append(":");
					allCustomFieldStr.append(customFieldValue).append(";");
				}
			}
		}
		LOG.debug("allCustomFieldStr=[" + allCustomFieldStr.toString() + "]");
		return allCustomFieldStr.toString();
	}

	/**
	 * Writes groupIdsStr and the optional proxyMap, flattened through MapUtil.toString. Each user
	 * is then rendered through getUserAttribute with the app of the current request, which decides
	 * relationship and real-name visibility.
	 */
	private Element buildSingleUserInfoAsXML(APIRequest apiRequest, Map<User, List<CustomField>> userInfos,
			String groupIdsStr, Element bodyElement, Map<String, Object> properties) {
		bodyElement.addElement("groupIdsStr").setText(groupIdsStr);
		if(properties.get("proxyMap")!=null){
			bodyElement.addElement("proxyMap").setText(MapUtil.toString((Map<String, Object>) properties.get("proxyMap")));
		}
		
		String appName = apiRequest.getCoAppName();
		CoApp app =idsCtx.getCoAppManager().findCoAppByName(appName);
		
		for(User user:userInfos.keySet()){
			List<CustomField> fields = userInfos.get(user);
			getUserAttribute(app,user,fields,groupIdsStr,bodyElement);
		}
		return bodyElement;
	}
	
	/**
	 * Each CoApp element holds the app's scalar attributes, its custom-field string and a
	 * CoAppOperations child. That child is filled separately by buildCoAppOperationsAsXML.
	 */
	private Element buildCoAppInfosAsXML(Collection<CoApp> coApps, Element bodyElement) throws IdMException {
		for(CoApp coApp : coApps){
			Element coAppElement = bodyElement.addElement("CoApp");
			ProcessorHelper.buildXMLData( "coAppName", coApp.getCoAppName(), coAppElement );
			ProcessorHelper.buildXMLData( "coAppId", String.valueOf(coApp.getCoAppId()), coAppElement );
			ProcessorHelper.buildXMLData( "needAudit", String.valueOf(coApp.isNeedAudit()), coAppElement );
			ProcessorHelper.buildXMLData( "displayName", coApp.getDisName(), coAppElement );
			ProcessorHelper.buildXMLData( "coAppRootUrl", coApp.getRootUrl(), coAppElement );
			ProcessorHelper.buildXMLData( "coAppDesc", coApp.getCoAppDesc(), coAppElement );
			ProcessorHelper.buildXMLData( "coAppUrl", coApp.getUrl(), coAppElement );
			ProcessorHelper.buildXMLData( "secretKey", coApp.getSecretKey(), coAppElement );
			ProcessorHelper.buildXMLData( "algorithm", coApp.getAlgorithm(), coAppElement );		
			ProcessorHelper.buildXMLData( "digestAlgorithm", coApp.getDigestAlgorithm(), coAppElement );		
			ProcessorHelper.buildXMLData( "userIndates", coApp.getUserIndates(), coAppElement );
			
			String allCustomFieldStr = getCoAppCustomFieldValues(coApp);
			ProcessorHelper.buildXMLData( "allCustomField", allCustomFieldStr, coAppElement );
			Element coAppOperationsElement = coAppElement.addElement("CoAppOperations");
			buildCoAppOperationsAsXML(coApp, coAppOperationsElement);
		}
		return bodyElement;
	}
	
	/**
	 * A failure to list operations is logged only at debug level and returns early. The
	 * CoAppOperations element then stays empty instead of failing the whole response.
	 */
	private void buildCoAppOperationsAsXML(CoApp coApp, Element bodyElement) {
		List<CoAppOperation> coAppOperations = new ArrayList<CoAppOperation>();
		try {
			coAppOperations = idsCtx.getServiceContext().getCoAppService().listByCoApp(coApp);
		} catch (IdMException e) {
			if(LOG.isDebugEnabled())
				LOG.debug("get coAppOperations by coApp [" + coApp.getCoAppName() + "] failed", e);
			return ;
		} 
		for(CoAppOperation coAppOperation : coAppOperations){
			Element operationElement = bodyElement.addElement("CoAppOperation");
			ProcessorHelper.buildXMLData("name", coAppOperation.getName(), operationElement);
			ProcessorHelper.buildXMLData("displayName", coAppOperation.getDisplayName(), operationElement);
			ProcessorHelper.buildXMLData("url", coAppOperation.getUrl(), operationElement);
			ProcessorHelper.buildXMLData("integration", coAppOperation.getIntegration(), operationElement);
			ProcessorHelper.buildXMLData("operationType", coAppOperation.getOperationType(), operationElement);
			ProcessorHelper.buildXMLData("arguments", coAppOperation.getArguments(), operationElement);
		}
	}

	/**
	 * One User element per ranked user, holding only id, name and the daily login count, in list
	 * order.
	 */
	private Element buildUserAccessRankingAsXML(List<User> userAccess, Element bodyElement) {
		for(User user:userAccess){
			Element element = bodyElement.addElement( "User" );
			ProcessorHelper.buildXMLData( "userId", String.valueOf( user.getUserId() ), element );
			ProcessorHelper.buildXMLData( "userName", user.getUserName(), element );
			ProcessorHelper.buildXMLData( "dayLoginTimes", String.valueOf( user.getDayLoginTimes() ), element );
		}
		return bodyElement;
	}

	/**
	 * These elements describe field definitions, not a user's data. value is always empty, and
	 * html is the Base64 of the field's markup rendered for an empty value.
	 */
	private Element buildCustomFieldInfoAsXML(List<CustomField> canDisplayCustomFields, Element bodyElement) {
		CustomField customField;
		for( int i = 0; i < canDisplayCustomFields.size(); i++ ) {
			customField = canDisplayCustomFields.get( i );
			Element customFieldElement = bodyElement.addElement( "CustomField" );
			ProcessorHelper.buildXMLData( "tableName", customField.getTableName(), customFieldElement );
			ProcessorHelper.buildXMLData( "fieldName", String.valueOf( customField.getFieldName() ), customFieldElement );
			ProcessorHelper.buildXMLData( "displayName", String.valueOf( customField.getDisplayName()), customFieldElement );
			ProcessorHelper.buildXMLData( "value", "", customFieldElement );
			ProcessorHelper.buildXMLData( "html", Base64Util.encode(customField.getHtml("")), customFieldElement );  
			ProcessorHelper.buildXMLData( "formElementType", customField.getFormElementType(), customFieldElement );
			ProcessorHelper.buildXMLData( "notNull", customField.isNotNull()?"true":"false", customFieldElement );	
		}
		return bodyElement;
	}

	/**
	 * For users, each field is written under its own field name only when the app has API-read
	 * permission on it; denied fields are skipped. For groups, the fixed attributes are followed
	 * by every listed field, read by name with no permission check. Any other class leaves the
	 * body unchanged.
	 */
	private Element buildObjectInfoAsXML(Class clazz, List resultList, List<CustomField> fieldList, String coAppName, Element bodyElement) throws IdMException {
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (User.class == clazz) {
			for (int i = 0; i < resultList.size(); i++) {
				User user = (User) resultList.get(i);
				Element userElement = bodyElement.addElement( "User" );

				User person = user;
				for (CustomField field : fieldList) {
					if (idsCtx.getUserGatewayManager().hasPermit(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ,
							field) == false) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("coApp[" + coApp + "] has no permit to customField["
									+ field.getFieldName() + "], so continue");
						}
						continue;
					}
					ProcessorHelper.buildXMLData(field.getFieldName(),
							person.getProperty(field), userElement);
				}
			}
		}
		if (Group.class == clazz) {
			for (int i = 0; i < resultList.size(); i++) {
				Group group = (Group) resultList.get(i);
				Element groupElement = bodyElement.addElement("Group");
				ProcessorHelper.buildXMLData( "groupId", group.getGroupName(), groupElement );
				ProcessorHelper.buildXMLData( "groupDisplayName", group.getDisplayName(), groupElement );
				ProcessorHelper.buildXMLData( "groupEmail", group.getGroupMail(), groupElement );
				ProcessorHelper.buildXMLData( "parentGroupId", String.valueOf( group.getParentId()), groupElement );
				ProcessorHelper.buildXMLData( "groupTel", group.getGroupTel(), groupElement );
				ProcessorHelper.buildXMLData( "groupDesc", group.getGroupDesc(), groupElement );
				ProcessorHelper.buildXMLData( "nextNodeIsEndNode", String.valueOf( group
						.isNextNodeIsEndNode() ), groupElement );
				if (fieldList == null || fieldList.size() == 0)	{
					continue;
				}
				for(CustomField field:fieldList){
					ProcessorHelper.buildXMLData(field.getFieldName(), group.getProperty(field.getFieldName()), groupElement ); 
				}
			}
			return bodyElement;
		}
		return bodyElement;

	}

	private Element buildServerStatusAsXML(ServerStatus serverStatus, Element bodyElement) {
		Element serverStatusElement = bodyElement.addElement("ServerStatus");
		ProcessorHelper.buildXMLData( "nodeKey", serverStatus.getNodeKey(), serverStatusElement );
		ProcessorHelper.buildXMLData( "idmServerCharset", serverStatus.getIdmServerCharset(), serverStatusElement );
		ProcessorHelper.buildXMLData( "version", serverStatus.getVersion(), serverStatusElement );
		ProcessorHelper.buildXMLData( "ssoUrl", serverStatus.getSsoUrl(), serverStatusElement );
		ProcessorHelper.buildXMLData( "isRunning", String.valueOf( serverStatus.isRunning() ),
				serverStatusElement );
		ProcessorHelper.buildXMLData( "clusterMode", serverStatus.getClusterMode(), serverStatusElement );
		ProcessorHelper.buildXMLData( "isSupportSameDomainSSO", String.valueOf( serverStatus
				.isSupportSameDomainSSO() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "sameDomainCookies", serverStatus.getsDCommonCookieDomain(),
				serverStatusElement );
		ProcessorHelper.buildXMLData( "sameDomainCookiesPath", serverStatus.getsDCommonCookiePath(),
				serverStatusElement );
		ProcessorHelper.buildXMLData( "appIsSupportSDSSO", String
				.valueOf( serverStatus.isAppIsSupportSDSSO() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "totalCoApps", serverStatus.getTotalCoApps(), serverStatusElement );
		ProcessorHelper.buildXMLData( "connectedCoApps", serverStatus.getConnectedCoApps(),
				serverStatusElement );
		ProcessorHelper.buildXMLData( "loginCount", serverStatus.getLoginCount(), serverStatusElement );
		ProcessorHelper.buildXMLData( "guestCount", serverStatus.getGuestCount(), serverStatusElement );
		ProcessorHelper.buildXMLData( "socketPort", serverStatus.getSocketPort(), serverStatusElement );
		ProcessorHelper.buildXMLData( "socketType", serverStatus.getSocketType(), serverStatusElement );
		ProcessorHelper.buildXMLData( "userMemaryType", serverStatus.getUserMemaryType(), serverStatusElement );
		ProcessorHelper.buildXMLData( "dayVisitedUsers", String.valueOf( serverStatus
				.getDayVisitedUsers() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "dayLoginedUsers", String.valueOf( serverStatus
				.getDayLoginedUsers() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "maxConcurrentUsers", String.valueOf( serverStatus
				.getMaxConcurrentUsers() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "averageConcurrentUsers", String.valueOf( serverStatus
				.getAverageConcurrentUsers() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "maxOnlineUsers", String.valueOf( serverStatus
				.getMaxOnlineUsers() ), serverStatusElement );
		ProcessorHelper.buildXMLData( "averageOnlineUsers", String.valueOf( serverStatus
				.getAverageOnlineUsers() ), serverStatusElement );
		
		return bodyElement;
	}

	/**
	 * Null users are skipped. For each remaining user, the allowed API-read fields and the user's
	 * group id string are fetched, and the user is rendered through getUserAttribute. StartPos,
	 * MaxResult and Total follow all the users, so a client reads them after the list.
	 */
	private Element buildPagedUsersInfosAsXML(CoApp coApp, List<User> usersOfOnePage, int startPos, int maxResult, int total, Element bodyElement) throws IdMException {
		for (User user : usersOfOnePage) {
			if(user == null){
				continue;
			}
			List<CustomField> allowedApiReadAttrs = idsCtx.getUserGatewayManager().listAllAllowed(
					coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);
			String groupIdsStr = idsCtx.getServiceContext().getGroupService().getGroupIdsAsString(user);
			getUserAttribute(coApp,user,allowedApiReadAttrs,groupIdsStr,bodyElement);	
		}
		
		ProcessorHelper.buildXMLData( "StartPos", String.valueOf( startPos ), bodyElement );
		ProcessorHelper.buildXMLData( "MaxResult", String.valueOf( maxResult ), bodyElement );
		ProcessorHelper.buildXMLData( "Total", String.valueOf( total ), bodyElement );
		return bodyElement;
	}
	/**
	 * 
	 * @param app 当前应用
	 * @param user	当前用户
	 * @param fields 单个用户所有扩展字段
	 * @param groupIdsStr 用户所属组的id
	 * @param bodyElement 
	 */
	private void getUserAttribute(CoApp app, User user,List<CustomField> fields,String groupIdsStr,Element bodyElement){
		// A User element is created only when fields is non-empty. Basic attributes become direct
		// children of User, and the other fields go under CustomFields.
		Element userElement = null;
		if(fields!=null&&fields.size()>0){
			String fieldName = "";
			userElement = bodyElement.addElement( "User" );
			
			Element customeFieldElement = userElement.addElement( "CustomFields" );
			for(CustomField filed : fields){
				fieldName = filed.getFieldName();
				if(filed.isBasicAttribute()){
					// reversiblePasswd adds a decrypted plainUserPwd element and then falls
					// through, so the stored property is also written under its own name. actived
					// works the same way, adding isActived alongside the raw property.
					if("reversiblePasswd".equals(fieldName)){
						ProcessorHelper.buildXMLData("plainUserPwd",ReversibleEncryptUtil.decrypt(
								user.getReversiblePasswd()),userElement);
					}
					if("actived".equals(fieldName)){
						ProcessorHelper.buildXMLData("isActived",String.valueOf(user.isActived()),userElement);
					}
					if("relationship".equals(fieldName)){						
						ProcessorHelper.buildXMLData("relationship", 
								 idsCtx.getRelationshipManager().
								 buildRelationShip(user, "", app, CustomFieldOperationType.OPERATION_TYPE_API_READ), userElement);
						// relationship is the only basic attribute whose raw property is not
						// written. The computed relationship element replaces it.
						continue;
					}
					ProcessorHelper.buildXMLData(fieldName, user.getProperty(filed), userElement); //全部获取到的所有字段
				}else{
					buildUserCustomField(user, filed, customeFieldElement);
				}
			}
		}
		
		// Real-name lookup failures, including errors, are caught and logged, so they never stop
		// the response. Entries whose value is null are skipped, and the rest are written as text
		// under the User element.
		Map<String, Object> realnameInfo = null;
		try {
			realnameInfo = idsCtx.getServiceContext().getRealNameAuthenticationService().buildUserRealnameInfo(null, user.getSourceName(), user.getUserName(), app, CustomFieldOperationType.OPERATION_TYPE_API_READ);
		} catch (Throwable e) {
			LOG.error("",e);
		}
		if(realnameInfo!=null&&!realnameInfo.isEmpty()){
			for(String key : realnameInfo.keySet()){
				Object valueObj = realnameInfo.get(key);
				if(valueObj==null){
					continue;
				}
				ProcessorHelper .buildXMLData(key,valueObj.toString(),userElement);
			}
		}
	
	
	}
	
	/**
	 * Disabled fields produce nothing. An enabled field gets a CustomField element with its value
	 * and the Base64 of its markup rendered for that value.
	 */
	private void buildUserCustomField(User user, CustomField filed,
			Element customeFieldElement) {
		if(filed.isStatusEnable() ) {
			String customFieldValue = user.getProperty(filed);
			Element el = customeFieldElement.addElement("CustomField");
			ProcessorHelper .buildXMLData("tableName",filed.getTableName(),el);
			ProcessorHelper .buildXMLData("fieldName",filed.getFieldName(),el);
			ProcessorHelper .buildXMLData("displayName",filed.getDisplayName(),el);
			ProcessorHelper .buildXMLData("value",customFieldValue,el);
			ProcessorHelper .buildXMLData("html",Base64Util.encode(filed.getHtml(customFieldValue)),el);
			ProcessorHelper .buildXMLData("formElementType",filed.getFormElementType(),el);
			ProcessorHelper .buildXMLData("notNull",filed.isNotNull()?"true":"false",el);
		}
	}

	/**
	 * Renders only the items on the current page, as counted by getThisPageTotal. Total is
	 * getItemTotal, the full count across all pages. StartPos and MaxResult simply echo the parsed
	 * properties.
	 */
	private Element buildPagedSSOAsXML(PagedList soSessions, Element bodyElement, int startPos, int maxResult) {
		int total = soSessions.getThisPageTotal();
		for(int i=0; i<total; i++){
			SSOSession sSoSession = (SSOSession) soSessions.getItems().get(i);
			createSSOSessioon(bodyElement, sSoSession);
		}
		ProcessorHelper.buildXMLData( "StartPos", String.valueOf( startPos ), bodyElement );
		ProcessorHelper.buildXMLData( "MaxResult", String.valueOf( maxResult ), bodyElement );
		ProcessorHelper.buildXMLData( "Total", String.valueOf( soSessions.getItemTotal() ), bodyElement );
		return bodyElement;
	}

	private void createSSOSessioon(Element bodyElement, SSOSession sSoSession) {
		Element sSOSessionElement = bodyElement.addElement("SSOSession");
		ProcessorHelper.buildXMLData( "id", String.valueOf( sSoSession.getId() ), sSOSessionElement );
		// Creation and last-access times are stored as milliseconds and turned into text by
		// DateUtil.timeMillisToString.
		ProcessorHelper.buildXMLData( "creationTime", DateUtil.timeMillisToString(sSoSession.getCreationTime()),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "lastAccessedTime", DateUtil.timeMillisToString(sSoSession.getLastAccessedTime()),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "isLogined", sSoSession.isLogined()?"true":"false",
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "loginUserName", sSoSession.getLoginUserName(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "loginUserSource", sSoSession.getLoginUserSource(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "nickName", sSoSession.getNickName(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "loginManner", String.valueOf(sSoSession.getLoginManner()),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "certPem", sSoSession.getCertPem(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "clientIP", sSoSession.getClientIP(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "sessionType", sSoSession.getSessionType(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "verifyCode", sSoSession.getVerifyCode(),
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "isNew", sSoSession.isNew()?"true":"false",
		sSOSessionElement );
		ProcessorHelper.buildXMLData( "passwordErrorTimes", String.valueOf(sSoSession.getPasswordErrorTimes()),
		sSOSessionElement );
	}

	/**
	 * Follows the same paging pattern as the SSO builder: only this page's records are written,
	 * and Total reports the full item count.
	 */
	private Element buildUserAccessLogsAsXML(PagedList logs, int startPos, int maxResult, Element bodyElement) {
		int total = logs.getThisPageTotal();
		for(int i=0; i<total; i++){
			LogRecord userAccessLog = (LogRecord) logs.getItems().get(i);
			createUserAccessLogResponse(bodyElement, userAccessLog);
		}
		ProcessorHelper.buildXMLData( "StartPos", String.valueOf( startPos ), bodyElement );
		ProcessorHelper.buildXMLData( "MaxResult", String.valueOf( maxResult ), bodyElement );
		ProcessorHelper.buildXMLData( "Total", String.valueOf( logs.getItemTotal() ), bodyElement );
		return bodyElement;
	}
	
	/**
	 * Follows the same paging pattern for bills: only this page's bills are written, and Total
	 * reports the full item count.
	 */
	private Element buildUserBillsAsXML(PagedList bills, int startPos, int maxResult, Element bodyElement) {
		int total = bills.getThisPageTotal();
		for(int i=0; i<total; i++){
			Bill bill = (Bill) bills.getItems().get(i);
			createUserBillsResponse(bodyElement, bill);
		}
		ProcessorHelper.buildXMLData( "StartPos", String.valueOf( startPos ), bodyElement );
		ProcessorHelper.buildXMLData( "MaxResult", String.valueOf( maxResult ), bodyElement );
		ProcessorHelper.buildXMLData( "Total", String.valueOf( bills.getItemTotal() ), bodyElement );
		return bodyElement;
	}

	private void createUserAccessLogResponse(Element bodyElement, LogRecord userAccessLog) {
		Element userElement = bodyElement.addElement( "LogRecord" );
		ProcessorHelper.buildXMLData( "logId", String.valueOf( userAccessLog.getLogId() ), userElement );
		// The log time is formatted with the fixed pattern yyyy-MM-dd HH:mm:ss.
		ProcessorHelper.buildXMLData( "logTime", DateUtil.DateToString( userAccessLog.getLogTime(), "yyyy-MM-dd HH:mm:ss" ),userElement );
		ProcessorHelper.buildXMLData( "logType", userAccessLog.getLogTypeAsStr(), userElement );
		ProcessorHelper.buildXMLData( "userName", userAccessLog.getUserName(), userElement );
		ProcessorHelper.buildXMLData( "msg", userAccessLog.getMsg(), userElement );
		ProcessorHelper.buildXMLData( "hostIP", userAccessLog.getHostIP(), userElement );
		ProcessorHelper.buildXMLData( "idsSess", userAccessLog.getIdsSess(), userElement );
		ProcessorHelper.buildXMLData( "coApp", userAccessLog.getCoApp(), userElement );
		ProcessorHelper.buildXMLData( "coSess", userAccessLog.getCoSess(), userElement );
		ProcessorHelper.buildXMLData( "result", String.valueOf( userAccessLog.getResult() ), userElement );
	}
	
	private void createUserBillsResponse(Element bodyElement, Bill bill) {
		// Amounts go through String.valueOf. Created, updated and pay times are millisecond values
		// formatted by DateUtil.timeMillisToString.
		Element billElement = bodyElement.addElement( "Bill" );
		ProcessorHelper.buildXMLData( "billId", String.valueOf( bill.getId() ), billElement );
		ProcessorHelper.buildXMLData( "amount", String.valueOf( bill.getAmount() ), billElement );
		ProcessorHelper.buildXMLData( "realAmount", String.valueOf( bill.getRealAmount() ), billElement );
		ProcessorHelper.buildXMLData( "orderId", bill.getOrderId(), billElement );
		ProcessorHelper.buildXMLData( "coAppOrderId", bill.getCoAppOrderId(), billElement );
		ProcessorHelper.buildXMLData( "status", bill.getStatus(), billElement );
		ProcessorHelper.buildXMLData( "summary", bill.getSummary(), billElement );
		ProcessorHelper.buildXMLData( "payer", bill.getPayer(), billElement );
		ProcessorHelper.buildXMLData( "coAppName", bill.getCoAppName(), billElement );
		ProcessorHelper.buildXMLData( "createdTime", DateUtil.timeMillisToString(bill.getCreatedTime()), billElement );
		ProcessorHelper.buildXMLData( "updatedTime", DateUtil.timeMillisToString(bill.getUpdatedTime()), billElement );
		ProcessorHelper.buildXMLData( "moneyType", bill.getMoneyType(), billElement );
		ProcessorHelper.buildXMLData( "payTime", DateUtil.timeMillisToString(bill.getPayTime()), billElement );
		ProcessorHelper.buildXMLData( "payType", bill.getPayType(), billElement );
	}
	/**
	 * Unlike the XML path, this returns after the first property key found. The order is groups,
	 * user, coApps, userAccessRank, customFields, fieldList, status, users, SoSessions, logs,
	 * data, bills, userAccount and userTemplate. After those come the page counters, then
	 * labelObjects, accountMappings and externalJson. A response with both "groups" and "users"
	 * therefore shows only the groups.
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	//entry时，JSON类型的解析
	/**
	 * 
	 * @param apiRequest
	 * @param jsonObject
	 * @param properties
	 * @return 根据properties检查response有没有属性，根据不同属性将对应的内容写到jsonObject中去，返回jsonObject
	 */
	private JSONObject buildEntryInfoAsJson(APIRequest apiRequest, JSONObject jsonObject, Map<String, Object> properties) {
		if(properties == null || properties.size() < 0){
			return jsonObject;
		 }
		List groups = (List) properties.get( "groups" );
		if (groups != null) {
			jsonObject.put("groups", JSONUtil.toJSONArray(groups));
			return jsonObject;
		}
		String groupIdsStr = (String) properties.get("groupIdsStr");
		Map<User,List<CustomField>> userInfos = (Map) properties.get("user");
		if(userInfos != null){
			// groupIdsStr is written before delegating, so it appears even though the single-user
			// builder never reads it.
			jsonObject.put( "groupIdsStr", groupIdsStr );
			return buildSingleUserAsJson(apiRequest, jsonObject, userInfos ,properties);
		}
		Collection<CoApp> coApps = (Collection<CoApp>) properties.get("coApps");
		if(coApps != null){
			buildCoAppInfoAsJSON(coApps, jsonObject);
			return jsonObject;
		}
		List<User> userAccess = (List<User> )properties.get("userAccessRank");
		if(userAccess != null){
			jsonObject.put("userAccessRank", JSONUtil.toJSONArray(userAccess));
			return jsonObject;
		}
		List<CustomField> customFields = (List<CustomField >)properties.get("customFields");
		if(customFields != null){
			// A null user means every entry carries an empty value, so these entries describe the
			// field definitions only.
			List<CustomFieldEntry> customFieldEntries = buildCustomEntrys(null ,customFields);
			jsonObject.put( "customFields", JSONUtil.toJSONArray(customFieldEntries));
			return jsonObject;
		}
		List<CustomField> fieldList = (List<CustomField>)properties.get("fieldList");
		if (fieldList != null) {
		  	Class clazz = (Class) properties.get("clazz");
			List resultList = (List) properties.get("resultList");
			String coAppName = (String) properties.get("coAppName");
			return buildObjectInfoAsJson(clazz, resultList, fieldList, coAppName, jsonObject);
		}
		ServerStatus serverStatus = (ServerStatus) properties.get("status");
		if (serverStatus != null) {
			return buildServerStatusAsJson(serverStatus, jsonObject);
		}
		// startPos and maxResult are parsed only once none of the earlier keys matched. They are
		// parsed from toString() and default to 0 when absent.
		Object startObj = properties.get("startPos");
		Object maxResultObj = properties.get("maxResult");
		int startPos = 0;
		int maxResult = 0;
		if (startObj != null) {
			startPos = Integer.parseInt(startObj.toString());
		}
		if (maxResultObj != null) {
			maxResult = Integer.parseInt(maxResultObj.toString());
		}
		List<User> usersOfOnePage = (List<User>) properties.get("users");
		if (usersOfOnePage != null) {
			// "total" must be present as an Integer whenever "users" is present.
			int total  = (Integer) properties.get("total");
			CoApp coApp = (CoApp) properties.get("coApp");
			// A permission-listing failure overwrites the top-level code and desc with the
			// exception's code and message. serviceName and any result already written stay in
			// place.
			try {
				return buildPagedUsersInfosAsJson(coApp, usersOfOnePage, startPos, maxResult, total, jsonObject);
			} catch (IdMException e) {
				jsonObject.put("code", e.getErrCode());
				jsonObject.put("desc", e.getMessage());
				return jsonObject;
			}
		}
		PagedList SoSessions = (PagedList) properties.get("SoSessions");
		if (SoSessions != null) {
			return buildPagedSSOAsJson(SoSessions, startPos, maxResult, jsonObject);
		}
		PagedList logs = (PagedList) properties.get("logs");
		if (logs != null) {
			return buildUserAccessLogsAsJson(logs, startPos, maxResult, jsonObject);
		}
		// The "data" list needs pageNo, totPage and totalUsers stored as Integers. If building it
		// fails, the exception message replaces the data array.
		List<User> listUsers = (List<User>) properties.get("data");
		if( listUsers != null){  
			String coAppName = (String) properties.get("coAppName");
			int currPage = (Integer) properties.get("pageNo");
			int totPage = (Integer) properties.get("totPage");
			int totalUsers = (Integer) properties.get("totalUsers");
			try {
				return buildListUserAsJson(listUsers, coAppName, currPage, totPage, totalUsers, jsonObject);
			} catch (IdMException e) {
				jsonObject.put("data", e.getMessage());
				return jsonObject;
			}
		}
		
		PagedList bills = (PagedList) properties.get("bills");
		if (bills != null) {
			return buildUserBillsAsJson(bills, startPos, maxResult, jsonObject);
		} 
		
		UserAccount userAccount = (UserAccount) properties.get("userAccount");
		if(userAccount!=null){
			jsonObject.put("userAccount", JSONUtil.toJSON(userAccount));
			return jsonObject;
		}
		
		UserTemplate userTemplate = (UserTemplate) properties.get("userTemplate");
		if(userTemplate!=null){
			jsonObject.put("userTemplate", JSONUtil.toJSON(userTemplate));
			return jsonObject;
		}
		
		// The counters are written before the label check. So when labelObjects is absent they
		// still appear on accountMappings and externalJson responses, as long as they were
		// supplied.
		Object currPageObj = properties.get("currPage");
		Object totalPageObj = properties.get("totalPage");
		Object totalRecordObj = properties.get("totalRecord");
		
		if (currPageObj != null) {
			jsonObject.put("currPage", currPageObj.toString());
		}
		if (totalPageObj != null) {
			jsonObject.put("totalPage", totalPageObj.toString());
		}
		if (totalRecordObj != null) {
			jsonObject.put("totalRecord", totalRecordObj.toString());
		}
		List<LabelMapping> labelObjects = (List<LabelMapping>)properties.get("labelObjects");
		if(labelObjects!=null){
			// Serializes only the three named properties of each mapping, through the dev4
			// JSONUtil. The result is stored as a String under "data".
			String data = com.calbedor.dev4.jdk16.utils.JSONUtil.toJSONArray(labelObjects, new String[] { "objectType", "attributeName",
							"attributeValue" });
			jsonObject.put("data", data);
			return jsonObject;
		}
		
		List<AccountMapping> accountMappings = (List<AccountMapping>)properties.get("accountMappings");
		if(accountMappings != null){
			CoApp proxyApp = (CoApp) properties.get("proxyApp");
			return buildProxyAccountMappingAsJson(accountMappings,proxyApp,jsonObject);
		}

		// An empty or absent externalJson leaves the object as built so far, possibly with only
		// the page counters added.
		String externalResp = (String)properties.get("externalJson");
		if(!StringHelper.isEmpty(externalResp)){        
			jsonObject.put("data", externalResp);
		}
		return jsonObject;
	}

	/**
	 * Builds one map per account mapping with the same fields as the XML proxyMapping element.
	 * isDefaultBindedUser keeps its boolean type here. The maps go into an array under "data".
	 */
	private JSONObject buildProxyAccountMappingAsJson(
			List<AccountMapping> accountMappings, CoApp proxyApp,
			JSONObject jsonObject) {
		List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
		for(AccountMapping accountMapping : accountMappings){
			Map<String,Object> mappingInfo = new HashMap<String, Object>();
			mappingInfo.put("proxyUserName", accountMapping.getProxyLoginUserNameValue());
			mappingInfo.put("proxyUserPwd", accountMapping.getProxyLoginPasswordValue());
			mappingInfo.put("displayName", accountMapping.getDisplayName());
			mappingInfo.put("proxyAppName", proxyApp.getCoAppName());
			mappingInfo.put("url", proxyApp.getUrl());
			mappingInfo.put("proxyLoginActionUrl", proxyApp.getProxyLoignActionURL());
			mappingInfo.put("proxyLogoutActionUrl", proxyApp.getProxyLogoutActionURL());
			mappingInfo.put("isDefaultBindedUser", accountMapping.isDefaultBindedUser());
			resultList.add(mappingInfo);
		}
		jsonObject.put("data", JSONUtil.toJSONArray(resultList));
		return jsonObject;
	}

	private void buildCoAppInfoAsJSON(Collection<CoApp> coApps,JSONObject jsonObject) {
		List<Map<String,Object>> appInfoResult = new ArrayList<Map<String,Object>>();
		for(CoApp coApp : coApps){
			Map<String,Object> appInfos = buildAppInfoAsMap(coApp);
			appInfoResult.add(appInfos);
		}
		jsonObject.put("coApps", JSONUtil.toJSONArray(appInfoResult));
	}

	/**
	 * Carries the same app attributes as the XML CoApp element except userIndates. Each operation
	 * is reduced to name, displayName and url by buildOperationsAsJSON, so integration,
	 * operationType and arguments are left out.
	 */
	private Map<String, Object> buildAppInfoAsMap(CoApp coApp) {
		Map<String,Object> appInfos = new HashMap<String, Object>();
		appInfos.put("coAppName", coApp.getCoAppName());
		appInfos.put("coAppId", coApp.getCoAppId());
		appInfos.put("displayName", coApp.getDisName());
		appInfos.put("needAudit", coApp.isNeedAudit());
		appInfos.put("coAppUrl", coApp.getUrl());
		appInfos.put("coAppDesc", coApp.getCoAppDesc());
		appInfos.put("coAppRootUrl", coApp.getRootUrl());	
		appInfos.put("algorithm", coApp.getAlgorithm());
		appInfos.put("secretKey", coApp.getSecretKey());
		appInfos.put("digestAlgorithm", coApp.getDigestAlgorithm());
		appInfos.put("allCustomField", getCoAppCustomFieldValues(coApp));
		List<CoAppOperation> coAppOperations = getOperations(coApp);
		List<Map<String,Object>> operationAsList = buildOperationsAsJSON(coAppOperations);
		appInfos.put("coAppOperations", JSONUtil.toJSONArray(operationAsList));
		return appInfos;
	}

	private List<Map<String,Object>> buildOperationsAsJSON(List<CoAppOperation> coAppOperations) {
		List<Map<String,Object>> operationAsList = new ArrayList<Map<String,Object>>();
		for(CoAppOperation coAppOperation : coAppOperations){
			Map<String,Object> operations = new HashMap<String, Object>();
			operations.put("name", coAppOperation.getName());
			operations.put("displayName", coAppOperation.getDisplayName());
			operations.put("url", coAppOperation.getUrl());
			operationAsList.add(operations);
		}
		return operationAsList;
	}

	/**
	 * On failure this logs at debug level and returns an empty list rather than null, so callers
	 * can iterate it directly.
	 */
	private List<CoAppOperation> getOperations(CoApp coApp) {
		List<CoAppOperation> coAppOperations = new ArrayList<CoAppOperation>();
		try {
			coAppOperations = idsCtx.getServiceContext().getCoAppService().listByCoApp(coApp);
			return coAppOperations;
		} catch (IdMException e) {
			if(LOG.isDebugEnabled())
				LOG.debug("get coAppOperations by coApp [" + coApp.getCoAppName() + "] failed,", e);
			return coAppOperations;
		}
	}

	/**
	 * The paging numbers are written first. Each user's allowed API-read fields are looked up per
	 * user, turned into a typed map by getHaiUserInfo, and collected into the "data" array.
	 */
	private JSONObject buildListUserAsJson(List<User> listUsers,String coAppName, int currPage, int totPage, int totalUsers, JSONObject jsonObject) throws IdMException {
		jsonObject.put("currPage", currPage);
		jsonObject.put("totPage", totPage);
		jsonObject.put("totalUsers", totalUsers);
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		Map<String,Object> userInfos = new HashMap<String,Object>(); 
		List<Map> users = new ArrayList<Map>();
			for(User user: listUsers){
				List<CustomField> customFiled = idsCtx.getUserGatewayManager().listAllAllowed(coApp,
						CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);
				userInfos = getHaiUserInfo(customFiled,user);
				users.add(userInfos);
			}
		jsonObject.put("data", JSONUtil.toJSONArray(users));
		return jsonObject;
	}

	/**
	 * Converts each value by the field's data type. For int fields, empty gives null and other
	 * values are parsed with default 0 and floored at 0. For example, "42" gives 42, while "-5"
	 * and "abc" both give 0. long and dateAsLong fields are parsed as long and floored at 0 the
	 * same way. All other types stay strings.
	 */
	private Map<String,Object> getHaiUserInfo( List<CustomField> customFileds, User user ){
		Map<String,Object> userInfosAsMap = new HashMap<String,Object>();
		String value;
		String fieldName;
		for( CustomField customField : customFileds){
			fieldName = customField.getFieldName();
			value = user.getProperty( customField );
			if("int".equals(customField.getDataType())){
				if(StringHelper.isEmpty(value)){
					userInfosAsMap.put(fieldName, null);
				}else{
					int parseInt = StringHelper.parseInt(value, 0);
					int valueInt = parseInt < 0 ? 0 : parseInt;
					userInfosAsMap.put(fieldName, valueInt);
				}
			}else if("long".equals(customField.getDataType()) || "dateAsLong".equals(customField.getDataType())){
				long parseLong = StringHelper.parseLong(value);
				long valueAsLong = parseLong < 0 ? 0 : parseLong;
				userInfosAsMap.put(fieldName, valueAsLong );
			}else{
				userInfosAsMap.put(fieldName, value);
			}
		}
		return userInfosAsMap;
	}

	/**
	 * "customs" holds the non-basic field entries. "entry" holds the basic attributes plus
	 * real-name and relationship data from getUserEntry, which is evaluated against the requesting
	 * app with API-read access.
	 */
	private JSONObject buildSingleUserAsJson(APIRequest apiRequest, JSONObject jsonObject, Map<User, List<CustomField>> userInfos ,Map<String, Object> properties) {
		List<CustomFieldEntry> allAllowedCustomField = new ArrayList<CustomFieldEntry>();
		for(User user:userInfos.keySet()){			
			List<CustomField> allField = userInfos.get(user);
			allAllowedCustomField = buildCustomEntrys(user, allField);
		}
		List<CustomFieldEntry> extendFieldList = getExtendField(allAllowedCustomField);
		jsonObject.put("customs", JSONUtil.toJSONArray(extendFieldList));
		
		CoApp app = idsCtx.getCoAppManager().findCoAppByName(apiRequest.getCoAppName());
		
		Map<String,Object> userEntry = getUserEntry(allAllowedCustomField,app,CustomFieldOperationType.OPERATION_TYPE_API_READ);
		jsonObject.put("entry", userEntry);
		
		if(properties.get("proxyMap")!=null){
			jsonObject.put("proxyMap", MapUtil.toString((Map<String, Object>) properties.get("proxyMap")));
		}
		return jsonObject;
	}
	
	/**
	 * Builds a map from basic-attribute entries only. The two date fields are converted from their
	 * long-string form, and userName, sourceName and userId are captured along the way. The map is
	 * then replaced by the real-name service's result, and a relationship built from a new User
	 * that carries only the captured id is added. For example, userId "17" gives a relationship
	 * for id 17.
	 */
	private Map<String,Object> getUserEntry(List<CustomFieldEntry> allAllowedCustomField,ICustomFieldOperator operator, CustomFieldOperationType operationType){
		Map<String,Object> userEntry = new HashMap<String,Object>();
		String userName = "";
		int userId = 0;
		String sourceName="";
		for(CustomFieldEntry fieldEntry: allAllowedCustomField){
			if(!fieldEntry.isBasicAttribute()){
				continue;
			}
			String fieldName = fieldEntry.getFieldName();
			Object value = fieldEntry.getValue();
			if("lastLoginDate".equals(fieldName) || "lastLogoutDate".equals(fieldName)){
				value = DateUtil.longStrToDate(fieldEntry.getValue());
			}
			if("userName".equals(fieldName)){
				userName = value + "";
			}
			if("sourceName".equals(fieldName)){
				sourceName = value + "";
			}
			if("userId".equals(fieldName)){
				userId = StringHelper.parseInt(value + "");
			}
			userEntry.put(fieldEntry.getFieldName(), value);
		}
		// The returned map replaces the one built above. Any key the real-name service does not
		// return therefore does not reach the response.
		userEntry = idsCtx.getServiceContext().getRealNameAuthenticationService().buildUserRealnameInfo(userEntry, sourceName, userName, operator, operationType);
		User user = new User();
		user.setUserId(userId);
		userEntry.put("relationship",  idsCtx.getRelationshipManager().buildRelationShip(user, "", operator, operationType));
		return userEntry;
	}
	
	/**
	 * Keeps only non-basic entries, in their original order. Basic ones are rendered in the user
	 * entry instead.
	 */
	private List<CustomFieldEntry> getExtendField( List<CustomFieldEntry>  allAllowedCustomField){
		List<CustomFieldEntry> extendFiledList = new ArrayList<CustomFieldEntry>();
		for(CustomFieldEntry filedContainBasic : allAllowedCustomField){
			if(filedContainBasic.isBasicAttribute()){
				continue;
			}
			extendFiledList.add(filedContainBasic);
		}
		return extendFiledList;
	}
	
	/**
	 * Only enabled fields produce entries. A null user gives every entry an empty value, so the
	 * result can serve as a field catalogue.
	 */
	private List<CustomFieldEntry> buildCustomEntrys( User user , List<CustomField> allField){
		List<CustomFieldEntry> allFieldEntry = new ArrayList<CustomFieldEntry>();
		CustomFieldEntry customFieldEntry;
		String customFieldValue;
		for(CustomField field : allField){
			customFieldEntry = new CustomFieldEntry();
			if(field.isStatusEnable() ) {
				customFieldValue = user == null ? "" :user.getProperty(field);
				setCustomFieldEntry(allFieldEntry, field,customFieldEntry, customFieldValue);
			}
		}
		return allFieldEntry;
	}
	
	/**
	 * Does the same as buildCustomEntrys, but reads values from a CoApp. A null app gives empty
	 * values.
	 */
	private List<CustomFieldEntry> buildCoAppCustomEntrys( CoApp coApp , List<CustomField> allField){
		List<CustomFieldEntry> allFieldEntry = new ArrayList<CustomFieldEntry>();
		CustomFieldEntry customFieldEntry;
		String customFieldValue;
		for(CustomField field : allField){
			customFieldEntry = new CustomFieldEntry();
			if(field.isStatusEnable() ) {
				customFieldValue = coApp == null ? "" :coApp.getProperty(field);
				setCustomFieldEntry(allFieldEntry, field,customFieldEntry, customFieldValue);
			}
		}
		return allFieldEntry;
	}

	/**
	 * Copies the field's display flags and type into the entry. The html is Base64 of the markup
	 * rendered for this value, and the entry is appended to the shared list.
	 */
	private void setCustomFieldEntry(List<CustomFieldEntry> allFieldEntry,
			CustomField field, CustomFieldEntry customFieldEntry,
			String customFieldValue) {
		customFieldEntry.setFieldName(field.getFieldName());
		customFieldEntry.setDisplayName(field.getDisplayName());
		customFieldEntry.setBasicAttribute(field.isBasicAttribute());
		customFieldEntry.setDataType(field.getDataType());
		customFieldEntry.setDisplayInAdminAddPage(field.isDisplayInAdminAddPage());
		customFieldEntry.setDisplayInAdminEditPage(field.isDisplayInAdminEditPage());
		customFieldEntry.setDisplayInAdminReadPage(field.isDisplayInAdminReadPage());
		customFieldEntry.setDisplayInCoAppApply(field.isDisplayInCoAppApply());
		customFieldEntry.setDisplayInRegPage(field.isDisplayInRegPage());
		customFieldEntry.setDisplayInSelfPage(field.isDisplayInSelfPage());
		customFieldEntry.setFormElementType(field.getFormElementType());
		customFieldEntry.setHtml(Base64Util.encode(field.getHtml(customFieldValue)));
		customFieldEntry.setNotNull(field.isNotNull());
		customFieldEntry.setTableName(field.getTableName());
		customFieldEntry.setValue(customFieldValue);
		allFieldEntry.add(customFieldEntry);
	}
	
	/**
	 * For users, each entry uses only the fields the app may read; if the permission check throws,
	 * the user's entry gets no fields. Groups are serialized one by one to JSON strings, so "list"
	 * holds strings rather than objects. CoApps are rendered from all CoApp custom fields through
	 * getUserEntry. Any other class leaves the object unchanged.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildObjectInfoAsJson(Class clazz, List resultList,
			List<CustomField> fieldList, String coAppName,
			JSONObject jsonObject) {
		
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (User.class == clazz) {
			List<CustomFieldEntry> fieldEntryList = new ArrayList<CustomFieldEntry>();
			List<Map<String,Object>> userEntryList = new ArrayList<Map<String,Object>>();
			List<CustomField> allowedFiledList = null;
			for (int i = 0; i < resultList.size(); i++) {	
				User user = (User) resultList.get(i);
				try {
					// The permission filter does not depend on the user, yet it is recomputed for
					// every element of the list.
					allowedFiledList = filterCustomFiled(fieldList,coApp);
				} catch (IdMException e) {
					allowedFiledList = new ArrayList<CustomField>();
				}
				fieldEntryList = buildCustomEntrys(user,allowedFiledList);
				userEntryList.add(getUserEntry(fieldEntryList,coApp,CustomFieldOperationType.OPERATION_TYPE_API_READ));
			}
			jsonObject.put("list", JSONUtil.toJSONArray(userEntryList));
		}
		if (Group.class == clazz) {
			List<String> groupList = new ArrayList<String>();
			for (int i = 0; i < resultList.size(); i++) {
				Group group = (Group) resultList.get(i);
				String groupStr = JSONUtil.toJSON(buildGroupInfoAsMap(fieldList, group));
				groupList.add(groupStr);
				}
			jsonObject.put("list", JSONUtil.toJSONArray(groupList));
		}
		if (CoApp.class == clazz) {
			List<CustomFieldEntry> fieldEntryList = new ArrayList<CustomFieldEntry>();
			List<Map<String,Object>> coAppEntryList = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < resultList.size(); i++) {
				ICustomFieldService fieldService = idsCtx.getServiceContext().getCustomFieldService();
				List addedCoAppFields = null;
				try {
					addedCoAppFields = fieldService.listCustomFields(CoApp.class, false, true);
				} catch (IdMException e) {
					LOG.error("get coapp customfield error,", e);
				}
				CoApp listedApp = (CoApp) resultList.get(i);
				fieldEntryList = buildCoAppCustomEntrys(listedApp, addedCoAppFields);
				// CoApp entries go through the same getUserEntry as users, with the requesting app
				// as the operator for real-name and relationship data.
				coAppEntryList.add(getUserEntry(fieldEntryList, coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ));
			}
			jsonObject.put("list", JSONUtil.toJSONArray(coAppEntryList));
			return jsonObject;
		}

		return jsonObject;

	}
	 
	/**
	 * Keeps fields in input order when hasPermit grants API read for the app. If hasPermit throws
	 * an IdMException, the exception propagates and the whole filter fails.
	 */
	private List<CustomField> filterCustomFiled(List<CustomField> fieldList, CoApp coApp) throws IdMException {
		List<CustomField> allowedFiledList = new ArrayList<CustomField>();
		for(CustomField field : fieldList){
			if (idsCtx.getUserGatewayManager().hasPermit(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, field) == false) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("coApp[" + coApp + "] has no permit to customField["
							+ field.getFieldName() + "], so continue");
				}
				continue;
			}
			allowedFiledList.add(field);
		}
		return allowedFiledList;
	}
   /**
    * parentGroupId and nextNodeIsEndNode keep their native types, unlike the stringified XML form.
    * Custom fields are read by name, with no permission check.
    */
   private Map<String, Object> buildGroupInfoAsMap(
			List<CustomField> fieldList, Group group) {
			Map<String,Object> groupInfo = new HashMap<String,Object>();
			groupInfo.put("groupId", group.getGroupName());
			groupInfo.put("groupDisplayName", group.getDisplayName());
			groupInfo.put("groupEmail", group.getGroupMail());
			groupInfo.put("parentGroupId", group.getParentId());
			groupInfo.put("groupTel", group.getGroupTel());
			groupInfo.put("groupDesc", group.getGroupDesc());
			groupInfo.put("nextNodeIsEndNode", group.isNextNodeIsEndNode());
			if (fieldList == null || fieldList.size() == 0)	{
				return groupInfo;
			}
			for(CustomField field : fieldList){
				groupInfo.put(field.getFieldName(), group.getProperty(field.getFieldName()));
			}
			return groupInfo;
	}

	/**
	 * Collects the status values in a map, keeping booleans and numbers typed. The map is then
	 * serialized by JSONUtil.toJSON, so "ServerStatus" holds a JSON string rather than a nested
	 * object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildServerStatusAsJson(ServerStatus serverStatus, JSONObject jsonObject) {
		Map<String,Object> serverStatusInfo = new HashMap<String,Object>();
		serverStatusInfo.put("nodeKey", serverStatus.getNodeKey());
		serverStatusInfo.put("idmServerCharset", serverStatus.getIdmServerCharset());
		serverStatusInfo.put("version", serverStatus.getVersion());
		serverStatusInfo.put("ssoUrl", serverStatus.getSsoUrl());
		serverStatusInfo.put("isRunning", serverStatus.isRunning());
		serverStatusInfo.put("clusterMode", serverStatus.getClusterMode());
		serverStatusInfo.put("isSupportSameDomainSSO", serverStatus.isSupportSameDomainSSO());
		serverStatusInfo.put("sameDomainCookies", serverStatus.getsDCommonCookieDomain());
		serverStatusInfo.put("sameDomainCookiesPath", serverStatus.getsDCommonCookiePath());
		serverStatusInfo.put("appIsSupportSDSSO", serverStatus.isAppIsSupportSDSSO());
		serverStatusInfo.put("totalCoApps", serverStatus.getTotalCoApps());
		serverStatusInfo.put("connectedCoApps", serverStatus.getConnectedCoApps());
		serverStatusInfo.put("loginCount", serverStatus.getLoginCount());
		serverStatusInfo.put("guestCount", serverStatus.getGuestCount());
		serverStatusInfo.put("socketPort", serverStatus.getSocketPort());
		serverStatusInfo.put("socketType", serverStatus.getSocketType());
		serverStatusInfo.put("userMemaryType", serverStatus.getUserMemaryType());
		serverStatusInfo.put("dayVisitedUsers", serverStatus.getDayVisitedUsers());
		serverStatusInfo.put("dayLoginedUsers",serverStatus.getDayLoginedUsers());
		serverStatusInfo.put("maxConcurrentUsers", serverStatus.getMaxConcurrentUsers());
		serverStatusInfo.put("averageConcurrentUsers", serverStatus.getAverageConcurrentUsers());
		serverStatusInfo.put("maxOnlineUsers", serverStatus.getMaxOnlineUsers());
		serverStatusInfo.put("averageOnlineUsers", serverStatus.getAverageOnlineUsers());
		jsonObject.put("ServerStatus", JSONUtil.toJSON(serverStatusInfo));
		return jsonObject;
	}
	/**
	 * Uses lowercase startPos, maxResult and total, unlike the SSO, log and bill builders. A null
	 * user is not skipped here; it yields an entry built from empty field values.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildPagedUsersInfosAsJson(CoApp coApp, List<User> usersOfOnePage, int startPos, int maxResult, int total, JSONObject jsonObject) throws IdMException {
		jsonObject.put( "startPos", startPos );
		jsonObject.put( "maxResult", maxResult );
		jsonObject.put( "total", total );
		List<Map<String,Object>> userEntryList = new ArrayList<Map<String,Object>>();
		for (User user : usersOfOnePage) {
			List<CustomField> allowedAPIReadAttrs = idsCtx.getUserGatewayManager().listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);
			List<CustomFieldEntry> allAllowedFieldEntry = buildCustomEntrys(user,allowedAPIReadAttrs);
			userEntryList.add(getUserEntry(allAllowedFieldEntry,coApp,CustomFieldOperationType.OPERATION_TYPE_API_READ));
		}
		jsonObject.put("list", JSONUtil.toJSONArray(userEntryList));
		return jsonObject;
	}
	
	/**
	 * Copies only this page's sessions into the list. Total is the full item count, under
	 * capitalised keys as in the XML form.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildPagedSSOAsJson(PagedList soSessions, int startPos, int maxResult, JSONObject jsonObject) {
		jsonObject.put( "StartPos", startPos );
		jsonObject.put( "MaxResult", maxResult );
		jsonObject.put( "Total", soSessions.getItemTotal() );
		List<SSOSession> ssoSessionList = new ArrayList<SSOSession>();
		
		for(int i=0; i<soSessions.getThisPageTotal(); i++){
			SSOSession sSoSession = (SSOSession) soSessions.getItems().get(i);
			ssoSessionList.add(sSoSession);
		}
		jsonObject.put("list", JSONUtil.toJSONArray(ssoSessionList));
		return jsonObject;
	}
	
	/**
	 * Uses the same paging pattern as the SSO builder, with LogRecord objects serialized whole by
	 * JSONUtil.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildUserAccessLogsAsJson(PagedList logs, int startPos, int maxResult, JSONObject jsonObject) {
		jsonObject.put( "StartPos", startPos );
		jsonObject.put( "MaxResult", maxResult );
		jsonObject.put( "Total", logs.getItemTotal() );
		List<LogRecord> logRecordList = new ArrayList<LogRecord>();
		for(int i=0; i<logs.getThisPageTotal(); i++){
			LogRecord userAccessLog = (LogRecord) logs.getItems().get(i);
			logRecordList.add(userAccessLog);
		}
		jsonObject.put("list", JSONUtil.toJSONArray(logRecordList));
		return jsonObject;
	}
	
	/**
	 * Uses the same paging pattern again, with Bill objects serialized whole. Their timestamps
	 * stay as stored rather than being formatted as in the XML form.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildUserBillsAsJson(PagedList bills, int startPos, int maxResult, JSONObject jsonObject) {
		jsonObject.put( "StartPos", startPos );
		jsonObject.put( "MaxResult", maxResult );
		jsonObject.put( "Total", bills.getItemTotal() );
		List<Bill> billList = new ArrayList<Bill>();
		for(int i=0; i<bills.getThisPageTotal(); i++){
			Bill bill = (Bill) bills.getItems().get(i);
			billList.add(bill);
		}
		jsonObject.put("list", JSONUtil.toJSONArray(billList));
		return jsonObject;
	}
}
