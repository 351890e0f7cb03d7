/*
 * Returns every custom field listed for User or Group under the "customFields" response property.
 * qCustomFieldType must be exactly "User" or "Group", or -6 is raised. An empty list is reported
 * as -9999 with an empty message. Unlike DisplayCustomFieldsProcessor, fields are not filtered by
 * status or page, and no response code is set here.
 */
package com.calbedor.idm.api.v5.customField;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 查询指定类型（用户或组织）的所有扩展字段
 */
public class QueryAllCustomFieldsProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final  Logger LOG = Logger
			.getLogger(QueryAllCustomFieldsProcessor.class);
	private static final String NAME ="qAllCustomFields";
	
	public QueryAllCustomFieldsProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
  	    String qCustomFieldType = apiRequest.getParameter("qCustomFieldType",null);
  	    if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[")
				.append(qCustomFieldType).append("]").toString());
		}
    	
  	    ICustomFieldService fieldService = idsCtx.
			getServiceContext().getCustomFieldService();
  	    
  	  Class<? extends ICustomFieldBusinessObject> businessObject = null;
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
      // The two booleans take the positions that DisplayCustomFieldsProcessor fills from
      // includeBasicAttribute and includeExtAttribute. Those choices are fixed here rather than
      // read from the request.
      List allCustomFields = fieldService.listCustomFields(
				businessObject, false,true);
      // The list is assumed non-null; only emptiness is checked.
      if(allCustomFields.size() < 1){
    	  //不存在任何自定义字段
    	  throw new IdMException(-9999,"");
      }
      if (LOG.isDebugEnabled()) {
  		LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[")
  			.append(qCustomFieldType).append("],value=[")
  			.append(allCustomFields.toString()).append("]").toString());
  	  }
      
      // The list is returned as the service produced it, with disabled fields included.
      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("customFields", allCustomFields);
      apiResponse.setProperties(properties);
    	
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
