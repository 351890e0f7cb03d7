/*
 * Declares what a business object with custom fields offers. It can get and set field values as
 * strings and give a readable form, optionally resolved with an IDSContext and a RequestContext.
 * It can detect changes over a list of fields and expose its relationships and integer id.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Relationship;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

public interface ICustomFieldBusinessObject {

	public abstract String getProperty(CustomField field);

	public abstract void setProperty(CustomField field, String value);

	public abstract boolean isChanged(List<CustomField> customFields);

	public abstract String getReadableProperty(CustomField field);

	public abstract String getReadableProperty(CustomField field, IDSContext idsCtx, RequestContext context);
	
	/**
	 * 描述: 获取Business对象存在的关系
	 * @return
	*/ 
	public List<Relationship> getRelationships();
	
	/**
	 * 描述: 获取对象的ID信息
	 * @return
	*/ 
	public int getObjectId();
}
