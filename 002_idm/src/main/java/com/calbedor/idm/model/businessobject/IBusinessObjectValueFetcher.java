package com.calbedor.idm.model.businessobject;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;

import java.util.List;

/**
 * This class is the interface of the BusinessObjectValueFetcher
 * 
 * 
 */
public interface IBusinessObjectValueFetcher {

	public void start(IDSContext idsCtx);

	public void stop();
	
	/**
	 * 
	 * @param tmpBos 源bo对象
	 * @param customFields 扩展属性
	 * @return
	 */
	public List<ICustomFieldBusinessObject> fetch(List<ICustomFieldBusinessObject> tmpBos,List<CustomField> customFields);

}
