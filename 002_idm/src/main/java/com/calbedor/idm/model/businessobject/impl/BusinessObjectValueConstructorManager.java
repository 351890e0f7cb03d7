/*
 * Keeps constructor definitions in the database and runs one constructor for each enabled
 * definition owned by this node. start loads every stored definition and activates the enabled
 * ones. activate loads the definition's constructor class by name, starts it and records it in a
 * map keyed by definition id; deactivate stops it and removes it. stop deactivates all stored
 * definitions and drops the map. The add, update and delete methods only change stored rows and do
 * not start or stop running constructors.
 */
package com.calbedor.idm.model.businessobject.impl;

import com.calbedor.dev4.exception.ClassException;
import com.calbedor.dev4.exception.UnknownException;
import com.calbedor.dev4.util.reflect.ClassUtil;
import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.businessobject.IBusinessObjectValueConstructor;
import com.calbedor.idm.model.businessobject.IBusinessObjectValueConstructorManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 负责维护BOValueConstructor的生命周期
 *
 */
public class BusinessObjectValueConstructorManager
		implements
			IBusinessObjectValueConstructorManager {
	private static final Logger LOG = Logger
			.getLogger(BusinessObjectValueConstructorManager.class);
	private IDSContext idsCtx;

	// key id of BOValueConstructorDefinition, value IBusinessObjectValueConstructor
	private Map<Integer, IBusinessObjectValueConstructor> valueConstractors;

	public String getConsoleName() {
		return "BusinessObjectvValueConstructorManager";
	}

	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
        // The map is created before activation, since activate stores into it.
        this.valueConstractors = new HashMap<Integer, IBusinessObjectValueConstructor>();

        List<BusinessObjectValueConstructorDefinition> allDefinitions = listAllDefinitions();
        LOG.info("About to activate all BusinessObjectValueConstructors: " + allDefinitions);
        for (BusinessObjectValueConstructorDefinition definition : allDefinitions) {
        	LOG.info("about to start BusinessObjectValueConstructorDefinition ["+definition+"] .");
            // Disabled definitions are loaded but not started.
            if(definition.isEnable()){
            	activate(definition);
            }
        }
	}

	public void stop() {
		try {
			// Every stored definition is passed to deactivate, including disabled ones and those
			// owned by other nodes. Any definition with no running constructor just logs an error
			// and is skipped.
			List<BusinessObjectValueConstructorDefinition> allDefinitions = listAllDefinitions();
            LOG.info("About to deactivate all BusinessObjectValueConstructors: " + allDefinitions);
            for (BusinessObjectValueConstructorDefinition definition : allDefinitions) {
            	deactivate(definition);
            }
		} catch (Exception e) {
			LOG.error("Stop business value constructor error", e);
		}
		// Dropped after all constructors stop; start creates a new map.
		valueConstractors=null;
		LOG.info("Stop all BusinessObjectValueConstructors successfully");
	}

	public List<BusinessObjectValueConstructorDefinition> listAllDefinitions()
			throws IdMException {
		return idsCtx
				.getDbAccessor()
				.list(BusinessObjectValueConstructorDefinition.class);
	}

	public void add(BusinessObjectValueConstructorDefinition definition)
			throws IdMException {
		// Stamping the current node key is what lets activate on this node accept the definition.
		definition.setNodeKey(idsCtx.getNodeKey());
		idsCtx.getDbAccessor().save(definition);
	}

	public void update(BusinessObjectValueConstructorDefinition definition)
			throws IdMException {
		idsCtx.getDbAccessor().update(definition);
	}

	public void delete(BusinessObjectValueConstructorDefinition definition)
			throws IdMException {
		idsCtx.getDbAccessor().delete(definition);
	}
	public void delete(int definitionId)
			throws IdMException {
		// Deletes by id with a bulk statement instead of passing a loaded object.
		idsCtx.getDbAccessor().bulkDelete(BusinessObjectValueConstructorDefinition.class, "id", "=", definitionId);
	}

	public void activate(
			BusinessObjectValueConstructorDefinition definition) {
		// Definitions owned by another node are skipped, so each node runs only its own
		// constructors.
		if (!idsCtx.getNodeKey().equals(
				definition.getNodeKey())) {
			LOG
					.info("not this node["
							+ idsCtx.getNodeKey()
							+ "]'s BusinessObjectValueConstructorDefinition["
							+ definition + "], return .");
			return;
		}
		String constractorClass = definition
				.getConstructorClass();
		Class clazz = null;
		IBusinessObjectValueConstructor valueConstructor = null;
		try {
			clazz = ClassUtil
					.getClassByName(constractorClass);
			valueConstructor = (IBusinessObjectValueConstructor) ClassUtil
					.createInstance(clazz);
			

			// Started before it is put in the map, so a constructor whose start throws
			// IdMException is never registered, and deactivate later finds nothing to stop.
			valueConstructor.start(idsCtx, definition);
			valueConstractors.put(definition.getId(), valueConstructor);
			
			LOG
					.info("BusinessObjectValueConstructor init successfully: "
							+ valueConstructor);
		} catch (ClassException e) {
			LOG.error("Create class by className[" + constractorClass
					+ "] error", e);
		} catch (UnknownException e) {
			LOG.error("Create Object by class[" + clazz + "] className["
					+ constractorClass + "] error", e);
		} catch (IdMException e) {
			LOG.error("Create Object by class[" + clazz + "] className["
					+ constractorClass + "] success, but activate fail", e);
		}
		LOG.info("activate BusinessObjectValueConstructor  successfully, definition id: " + definition.getId() + "; valueConstructor: " + valueConstructor);
	}

	public void deactivate(
			BusinessObjectValueConstructorDefinition definition) {
		IBusinessObjectValueConstructor valueConstructor = valueConstractors.get(definition.getId());
		// Happens for definitions that were never activated on this node or whose activation
		// failed.
		if(valueConstructor == null){
			LOG.error("get valueConstructor is null.");
			return ;
		}
		// Stopped before removal; for the automatic constructor this clears its run flag and
		// interrupts its thread.
		valueConstructor.stop();
		valueConstractors.remove(definition.getId());
		LOG.info("deactivate BusinessObjectValueConstructor  successfully, definition id: " + definition.getId() + "; valueConstructor: " + valueConstructor);
	}
	
	
	

	public List listCustomFields(int definitionId)
			throws IdMException {
		HQL hql = new HQL();
		// Selects the custom fields whose boConstructorDefinitionId equals the given id.
		hql.append("from CustomField where boConstructorDefinitionId=" + definitionId);
		
		return idsCtx.getDbAccessor().listHQLQuery(hql);
	}
	public int countCustomFields(int definitionId)
	throws IdMException {
		// Counts the same rows that listCustomFields returns.
		return idsCtx.getDbAccessor().totalByHQL("select count(*) from CustomField where boConstructorDefinitionId=" + definitionId);
	
		
	}


	public BusinessObjectValueConstructorDefinition find(String name) throws IdMException {
		return (BusinessObjectValueConstructorDefinition) idsCtx.getDbAccessor().findObj(
				BusinessObjectValueConstructorDefinition.class, "name", name);
	}
	/**
	 * refreshMemoObjs calls this on every refresh to reload the stored definition.
	 */
	public BusinessObjectValueConstructorDefinition find(int definitionId) throws IdMException {
		return (BusinessObjectValueConstructorDefinition) idsCtx.getDbAccessor().findObj(
				BusinessObjectValueConstructorDefinition.class, "id", definitionId);
	}
	

}
