/*
 * Lists the names of the custom fields of User or Group and returns them as one string in the
 * response description with code 0. qCustomFieldType must be exactly "User" or "Group", or -6 is
 * raised. An empty name list is reported as -9999 with an empty message.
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

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 查询所有扩展字段的名称
 */
public class QCustomFiledNamesProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final  Logger LOG = Logger.getLogger(QCustomFiledNamesProcessor.class);
	private static final String NAME ="qCustomFieldNames";
	
	public QCustomFiledNamesProcessor(IDSContext idsCtx) {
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
      // The returned list is assumed non-null; only its size is checked.
      List allCustomFields = fieldService.listCustomFieldNames(
				businessObject, false,true);
      if(allCustomFields.size() < 1){
    	  //不存在任何自定义字段
    	  throw new IdMException(-9999,"");
      }
      // Each name is followed by ";", the last one included, so names "a" and "b" give "a;b;".
      StringBuffer allCustomFieldStr = new StringBuffer();
      for(Iterator it = allCustomFields.iterator();it.hasNext();){
    	  allCustomFieldStr.append(it.next());
    	  allCustomFieldStr.append(";");
      }
      if (LOG.isDebugEnabled()) {
  		LOG.debug(new StringBuilder("query all custom field(User OR Group),qCustomFieldType=[")
  			.append(qCustomFieldType).append("],value=[")
  			.append(allCustomFieldStr.toString()).append("]").toString());
  	  }
      
      // The names go in the description rather than in properties, unlike the field-list
      // processors.
      apiResponse.setCode(0);
      apiResponse.setDescription(allCustomFieldStr.toString());
      
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
