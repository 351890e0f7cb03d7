/*
 * Contract for the module that stores constructor definitions and their custom fields and controls
 * which constructors run. Besides listing, adding, updating, deleting and finding definitions by
 * id or name, it offers activate and deactivate to start or stop the constructor for one
 * definition. listCustomFields tells constructors which user fields they fill.
 */
package com.calbedor.idm.model.businessobject;

import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;

import java.util.List;

/**
 * This class is the interface of the BusinessObjectValueConstructorManager
 * 
 * 
 */
public interface IBusinessObjectValueConstructorManager extends IContextModule {
	public List<BusinessObjectValueConstructorDefinition> listAllDefinitions()
			throws IdMException;

	public List<CustomField> listCustomFields(int definitionId)
			throws IdMException;

	public int countCustomFields(int definitionId)
			throws IdMException;

	public void add(BusinessObjectValueConstructorDefinition definition)
			throws IdMException;

	public void update(BusinessObjectValueConstructorDefinition definition)
			throws IdMException;

	public void delete(BusinessObjectValueConstructorDefinition definition)
			throws IdMException;
	
	public void delete(int definitionId)
			throws IdMException;

	public BusinessObjectValueConstructorDefinition find(int definitionId)
	throws IdMException;
	public BusinessObjectValueConstructorDefinition find(String name)
			throws IdMException;

	/**
	 * Activation starts the constructor for one definition; deactivation stops it.
	 */
	public void activate(BusinessObjectValueConstructorDefinition definition)throws IdMException;
	public void deactivate(BusinessObjectValueConstructorDefinition definition)throws IdMException;

}
