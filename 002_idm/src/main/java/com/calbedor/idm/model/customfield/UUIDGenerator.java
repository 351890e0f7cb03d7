/*
 * Supplies a fresh random UUID string as the save-time value of a custom field; every other hook
 * is empty or returns null.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

import java.util.UUID;

public class UUIDGenerator implements ICustomFieldValueGenerator {

	public void start(IDSContext idsCtx){	
	}

	public void stop(){
	}

	public String getValueForForm(RequestContext requestContext
			, CustomField custiomField){
		return null;
		
	}
	
	public String getValueForSave(RequestContext requestContext
			, CustomField custiomField, ICustomFieldBusinessObject businessObject){
		// randomUUID produces a random version-4 UUID, and toString gives the 36-character
		// hyphenated form of 8-4-4-4-12 hex digits, so each save gets a new value.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	public String generateValue(RequestContext requestContext
								, CustomField custiomField, ICustomFieldBusinessObject businessObject){
		return null;
	
	}
}
