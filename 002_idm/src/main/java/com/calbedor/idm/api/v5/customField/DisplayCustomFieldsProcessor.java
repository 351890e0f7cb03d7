/*
 * Returns the custom fields of User or Group that are enabled and allowed on a given page.
 * qCustomFieldType picks the object type, two boolean flags say whether basic and extended
 * attributes are listed, and displayType names the page. Each listed field must be enabled and
 * then pass the page filter in getDisplayCustomField. The survivors are returned under the
 * "customFields" property. An empty result is reported as -9999 with an empty message.
 */
package com.calbedor.idm.api.v5.customField;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 查询能在特定场景下显示的所有扩展字段
 */
public class DisplayCustomFieldsProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(DisplayCustomFieldsProcessor.class);
	private static final String NAME = "displayCustomFields";
	
	/**
	 * These five strings are the displayType values that are filtered, each tied to one display
	 * flag of CustomField.
	 */
	public static final String CUSTOMFIELD_DISPLAY_TYPE_ADMIN_ADD_PAGE = "displayInAdminAddPage";
	public static final String CUSTOMFIELD_DISPLAY_TYPE_ADMIN_EDIT_PAGE = "displayInAdminEditPage";
	public static final String CUSTOMFIELD_DISPLAY_TYPE_ADMIN_READ_PAGE = "displayInAdminReadPage";
	public static final String CUSTOMFIELD_DISPLAY_TYPE_REG_PAGE = "displayInRegPage";
	public static final String CUSTOMFIELD_DISPLAY_TYPE_SELF_PAGE = "displayInSelfPage";

	public DisplayCustomFieldsProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
  	    String qCustomFieldType = apiRequest.getParameter("qCustomFieldType",null);
  	    // Both flags default to false when absent and are passed straight to listCustomFields.
  	    boolean isIncludeBasicAttribute = apiRequest.getParameterAsBoolean("includeBasicAttribute",false);
  	    boolean isIncludeExtAttribute = apiRequest.getParameterAsBoolean("includeExtAttribute",false);
  	    
  	    String displayType = apiRequest.getParameter("displayType", null);
  	    if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[")
				.append(qCustomFieldType).append("]").toString());
		}
    	
  	    ICustomFieldService fieldService = idsCtx
				.getServiceContext().getCustomFieldService();
  	    
  	  Class<? extends ICustomFieldBusinessObject> businessObject = null;
      // Only the exact simple names "User" and "Group" are accepted; any other value, including
      // null, leaves businessObject null and ends in -6.
      if(User.class.getSimpleName().equals(qCustomFieldType)){
    	  businessObject = User.class;
      }else if(Group.class.getSimpleName().equals(qCustomFieldType)){
    	  businessObject = Group.class;
      }
      
      if(businessObject == null){
    	  LOG.debug(new StringBuilder("not find custom field query type : ")
		.append(qCustomFieldType).toString());
  	      throw new IdMException(-6
  	    		  ,"查询扩展属性的类型不正确,请核对！");
      }
      
      // displayType must be non-empty but need not be one of the five constants.
      if(StringHelper.isEmpty(displayType)) {
    	  LOG.debug(new StringBuilder("not find custom field display type : ")
		.append(displayType).toString());
  	      throw new IdMException(-6
  	    		  ,"没有扩展属性的显示类别,请核对！");
      }
      
      List allCustomFields = fieldService.listCustomFields(
				businessObject, isIncludeBasicAttribute,isIncludeExtAttribute);
      List canDisplayCustomFields = new ArrayList();
      // A null list from the service is tolerated here and simply leads to the -9999 below.
      if(allCustomFields != null && allCustomFields.size() > 0){
    	  for(int i = 0;i < allCustomFields.size();i++){
    		  CustomField customField =(CustomField)allCustomFields.get(i);
    		  //过滤掉无效的字段
    		  if(customField.isStatusEnable()){
    			  getDisplayCustomField(canDisplayCustomFields, customField,displayType);  
    		  }
    	  }
      }
      // -9999 is raised both when no fields exist and when none pass the filters.
      if(canDisplayCustomFields.size() < 1){
    	  //不存在任何自定义字段
    	  throw new IdMException(-9999,"");
      }
      if (LOG.isDebugEnabled()) {
  		LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[")
  			.append(qCustomFieldType).append("],value=[")
  			.append(canDisplayCustomFields.toString()).append("]").toString());
  	  }
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("customFields", canDisplayCustomFields);
      apiResponse.setProperties(properties);
	}

	/**
	 * Adds customField to the list unless displayType names a page whose flag on the field is
	 * false, then returns the same list; the caller ignores the return value. Since displayType
	 * equals at most one constant, at most one check can reject the field. For example,
	 * "displayInRegPage" with isDisplayInRegPage false skips the field. A displayType outside the
	 * five lets every enabled field through.
	 */
	private List getDisplayCustomField(List canDisplayCustomFields,
			CustomField customField, String displayType) {
		if(CUSTOMFIELD_DISPLAY_TYPE_ADMIN_ADD_PAGE.equals(displayType)){
			if(!customField.isDisplayInAdminAddPage()) {
				return canDisplayCustomFields;
			}
		}
		
		if(CUSTOMFIELD_DISPLAY_TYPE_ADMIN_EDIT_PAGE.equals(displayType)){
			if(!customField.isDisplayInAdminEditPage()) {
				return canDisplayCustomFields;
			}
		}
		
		if(CUSTOMFIELD_DISPLAY_TYPE_ADMIN_READ_PAGE.equals(displayType)){
			if(!customField.isDisplayInAdminReadPage()) {
				return canDisplayCustomFields;
			}
		}
		
		if(CUSTOMFIELD_DISPLAY_TYPE_REG_PAGE.equals(displayType)){
			if(!customField.isDisplayInRegPage()) {
				return canDisplayCustomFields;
			}
		}
		
		if(CUSTOMFIELD_DISPLAY_TYPE_SELF_PAGE.equals(displayType)){
			if(!customField.isDisplayInSelfPage()) {
				return canDisplayCustomFields;
			}
		}
		canDisplayCustomFields.add(customField);	
		return canDisplayCustomFields;
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}

}
