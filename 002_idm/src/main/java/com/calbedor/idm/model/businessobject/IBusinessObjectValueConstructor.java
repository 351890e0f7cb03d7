/*
 * Lifecycle contract for constructors. start receives the context and definition, execute runs one
 * pass over the users, stop is called by the manager on deactivation, and getDesc returns a
 * readable description.
 */
package com.calbedor.idm.model.businessobject;

import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

/**
 * This class is the interface of the BusinessObjectValueConstructor
 * 
 * 
 */
public interface IBusinessObjectValueConstructor {

	public void start(IDSContext idsCtx, BusinessObjectValueConstructorDefinition definition)
			throws IdMException;

	public void stop();
	public String getDesc();

	public BusinessObjectValueConstructorDefinition getDefinition();

	/**
	 * 执行
	 */
	public void execute();

}
