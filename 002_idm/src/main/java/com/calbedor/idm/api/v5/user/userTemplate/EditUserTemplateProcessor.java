/*
 * Loads the user template of a named holder, or creates one if none is stored, merges rules built
 * from request parameters into it, and saves it. Only the holder type COAPP is looked up; any
 * other type leaves the holder null and ends in error -14, which is why the later casts to CoApp
 * hold. A rule is built for each custom User field of the holder's domain that is not
 * system-written, and mapping settings are stored in the same rule map under the key
 * mappingProperties. Fields and mapping keys not named in the request keep their stored values.
 */
package com.calbedor.idm.api.v5.user.userTemplate;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EditUserTemplateProcessor implements IAPIProcessor {
	

	private  static final String NAME = "editUserTemplate";
	private static final Logger logger = Logger.getLogger(EditUserTemplateProcessor.class);
	private IDSContext idsCtx ;
	
	public EditUserTemplateProcessor(IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String holderType = apiRequest.getParameter("holderType", "COAPP");
		String holderName = apiRequest.getParameter("holderName", "");
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		// A blank holderType is rejected with code -6 before any lookup.
		if(StringHelper.isEmpty(holderType)){
			logger.error("holderType ["+holderType+"] is empty , so return !");
			throw new IdMException(-6, "参数holderType不合法！");
		}
		IUserTemplateHolder holder = null;
		if("COAPP".equals(holderType)){
			holder = idsCtx.getCoAppManager().findCoAppByName(holderName);
		}
		if(holder==null){
			logger.error("find holder by holderType , holderName ( "+holderType+","+holderName +") is null !");
			throw new IdMException(-14, "模板提供者["+holderName+"]不存在！");
		}
		UserTemplate userTemplate = idsCtx.getServiceContext().getUserTemplateService().get(holder);
		// A new template is tagged with the holder's type and name, since no stored template
		// exists to supply them.
		if(userTemplate==null){
			userTemplate = new UserTemplate();
			userTemplate.setOperatorType(holderType);
			userTemplate.setOperatorName(holderName);
		}
		List<String> keys = apiRequest.getParameterNames();
		// Presence is tested by parameter name, so an absent parameter keeps the stored handler
		// and a present empty one sets it to empty.
		if(keys.contains("userPropertiesHandler")){
			String userPropertiesHandler= apiRequest.getParameter("userPropertiesHandler", "");
			//保存和修改
			userTemplate.setUserPropertiesHandler(userPropertiesHandler);
		}
		// The stored rule map is reused rather than replaced, so a field skipped below keeps
		// whatever rule it had before.
		Map<String, Map<String, String>> userPropertiesRule = userTemplate.getUserPropertiesRule();
		if(userPropertiesRule==null){
			userPropertiesRule = new HashMap<String, Map<String, String>>();
		}
		List<CustomField> customFields =idsCtx.getServiceContext().getCustomFieldService().listCustomFields(((CoApp)holder).getDomain(), User.class,true,true);
		for(CustomField customField : customFields){
			if(customField.isSystemWrite()){
				continue;
			}
			String fieldName = customField.getFieldName();
			boolean notNull = apiRequest.getParameterAsBoolean(customField.getFieldName()+"_notNull",false);
			String defaultValue = apiRequest.getParameter(customField.getFieldName()+"_defaultValue","");
			String validator = apiRequest.getParameter(customField.getFieldName()+"_validator","");
			// A field is skipped only when it has no default, no validator (or validator_not) and
			// notNull false. For example, a request with only mobile_notNull=true still stores
			// {defaultValue:"", validator:"", notNull:"true"} for field mobile.
			if(StringHelper.isEmpty(defaultValue) 
					&& (StringHelper.isEmpty(validator) || "validator_not".equals(validator))
					&& notNull==false){
				continue;
			}
			Map<String,String> attrProperties = new HashMap<String, String>();
			// Only the custom regex validator gets an extra validator_value entry, read from the
			// parameter <field>_validator_regex_custom.
			if("validator_regex_custom".equals(validator)){
				String regexValue = apiRequest.getParameter(fieldName+"_"+"validator_regex_custom","");
				attrProperties.put("validator_value", regexValue);
			}
			attrProperties.put("defaultValue", defaultValue);
			attrProperties.put("validator", validator);
			attrProperties.put("notNull", notNull+"");
			userPropertiesRule.put(customField.getFieldName(), attrProperties);
		}
		// Existing mapping values are kept, and each of the three keys is overwritten only when
		// its parameter is present.
		Map<String, String> mappingProperties = userPropertiesRule.get("mappingProperties");
		if(mappingProperties==null){
			mappingProperties = new HashMap<String, String>();
		}
		if(keys.contains("userGroupName")){
			mappingProperties.put("userGroupName", apiRequest.getParameter("userGroupName", ""));
		}
		if(keys.contains("userCoAppId")){
			mappingProperties.put("userCoAppId", apiRequest.getParameter("userCoAppId", ""));
		}
		if(keys.contains("userDomain")){
			mappingProperties.put("userDomain", apiRequest.getParameter("userDomain", ""));
		}
		userPropertiesRule.put("mappingProperties", mappingProperties);
		userTemplate.setUserPropertiesRule(userPropertiesRule);
		//保存和修改
		idsCtx.getServiceContext().getUserTemplateService().saveUserTemplate(userTemplate,(CoApp)holder,requestContext);
		apiResponse.setCode(0);
		apiResponse.setDescription("修改["+holderName+"]标签成功！");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
