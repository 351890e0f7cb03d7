/*
 * Manages labels and label-to-object mappings on top of the database accessor. Label calls go
 * through a caching accessor that wraps the same database accessor for the Label class only, while
 * LabelMapping calls use the database accessor directly. The constructor builds both accessors,
 * and start configures the cache with the id, labelName and lastUpdatedTime fields. Null arguments
 * are logged and ignored rather than thrown. Every paged or listed query gets a descending
 * createDate order.
 */
package com.calbedor.idm.model.label.impl;

import com.calbedor.idm.data.access.CachedDataConfig;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.access.rdb.CachedDataAccessor;
import com.calbedor.idm.data.bo.Label;
import com.calbedor.idm.data.bo.LabelMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.label.ILabelManager;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Description: label管理的实现类</p>
 */
public class LabelManager implements ILabelManager, IContextModule {
	private static final Logger logger = Logger.getLogger(LabelManager.class);
	/**
	 * Label reads and writes all go through this wrapper; LabelMapping methods bypass it and call
	 * dbAccessor.
	 */
	private IDBAccessor cachedDataAccessor;
	private IDBAccessor dbAccessor;

	/**
	 * The constructor only creates the wrapper; its cache settings are supplied later in start.
	 */
	public LabelManager(IDSContext idsCtx){
		this.dbAccessor = idsCtx.getDbAccessor();
		cachedDataAccessor = new CachedDataAccessor(dbAccessor,
				Label.class);
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info("the label manager is starting ...");
		this.cachedDataAccessor.start(CachedDataConfig.createInstance(true, false, 
				"id", "labelName", "lastUpdatedTime"));
	}

	@Override
	public void stop() {
		logger.info("the label manager is stopping ...");
	}

	@Override
	public void add(Label label) throws IdMException {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("to add label , label is [")
				.append(label).append("]").toString());
		}
		// A null label is logged and dropped with no exception, so the caller cannot tell it was
		// skipped.
		if(label==null){
			logger.error("to add label error , because label is null !");
			return;
		}
		// Both timestamps are set at creation from the clock.
		label.setCreateDate(System.currentTimeMillis());
		label.setLastUpdatedTime(System.currentTimeMillis());
		this.cachedDataAccessor.save(label);
	}

	@Override
	public void delete(Label label) throws IdMException {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("to delete label , label is [")
				.append(label).append("]").toString());
		}
		if(label==null){
			logger.error("to delete label error , because label is null !");
			return;
		}
		this.cachedDataAccessor.delete(label);
	}

	@Override
	public Label findLabel(String labelName) throws IdMException {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("find label by labelName [")
				.append(labelName).append("]").toString());
		}
		// An empty name returns null without a query, the same result the caller sees when no
		// label matches.
		if(StringHelper.isEmpty(labelName)){
			logger.warn(new StringBuilder("find label failed , labelName [")
				.append(labelName).append("] is empty , return null !").toString());
			return null;
		}
		return (Label) this.cachedDataAccessor.findObj(Label.class, "labelName", labelName);
	}
	
	@Override
	public void updateLabel(Label label) throws IdMException{
		if(label==null){
			logger.error("failed to update label , label is null !");
			return ;
		}
		// No timestamp is changed here; the caller must set lastUpdatedTime itself.
		this.cachedDataAccessor.update(label);
	}

	@Override
	public PagedList pagedLabels(SearchFilter sf) throws IdMException {
		if(sf==null){
			logger.info("searchFilter is null, so return all labels .");
			// A null filter becomes a new filter with no conditions, so every label is returned.
			sf = new SearchFilter();
		}
		// The ordering is added to the caller's own filter object, not to a copy.
		sf.addDescOrder("createDate");
		return this.cachedDataAccessor.pagedObjs(Label.class, sf);
	}

	@Override
	public List<Label> listLabels(SearchFilter sf) throws IdMException {
		if(sf==null){
			logger.warn("sf is null , so new sf !");
			sf = new SearchFilter();
		}
		sf.addDescOrder("createDate");
		return this.cachedDataAccessor.findObjs(Label.class, sf);
	}
	

	@Override
	public void addLabelMapping(LabelMapping labelMapping) throws IdMException {
		if(labelMapping == null){
			logger.error("labelMapping is null , so return directly !");
			return ;
		}
		labelMapping.setCreateDate(System.currentTimeMillis());
		// Saved straight to the database with only createDate set; no duplicate check is made,
		// which callers can do first with isExistLabelMapping.
		dbAccessor.save(labelMapping);
	}

	@Override
	public void remove(String objectType, String attributeName,
			String attributeValue) throws IdMException {
		// All three values must be non-empty; if any is empty nothing is deleted, so one missing
		// value cannot widen the delete. The count from bulkDelete is discarded.
		if(StringHelper.isEmpty(objectType) || StringHelper.isEmpty(attributeName)||
				StringHelper.isEmpty(attributeValue)){
			logger.error(new StringBuilder("failed to remove label mapping by objectType , attributeName , attributeValue = (")
				.append(objectType).append(" , ").append(attributeName).append(" , ").append(attributeValue).append(") has empty !").toString());
			return;
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("objectType", objectType);
		sf.addEqCondition("attributeName", attributeName);
		sf.addEqCondition("attributeValue", attributeValue);
		dbAccessor.bulkDelete(LabelMapping.class, sf);
	}

	
	@Override
	public int remove(SearchFilter sf) throws IdMException {
		if(sf==null)
		{
			logger.error("to batch delete labelMapping failed , sf is null !");
			return 0;
		}
		// A filter with zero conditions is refused and 0 returned, so an empty filter cannot
		// delete every mapping.
		if(sf.getTotalConditions()==0)
		{
			logger.warn("can not delete all labelMapping by sf empty conditions !");
			return 0;
		}
		if(logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("to batch delete labelMapping sf is [")
				.append(sf).append("]").toString());
		}
		return dbAccessor.bulkDelete(LabelMapping.class, sf);
	}
	
	@Override
	public PagedList pagedLabelMappings(SearchFilter sf) throws IdMException {
		if(sf == null) {
			logger.info("searchFilter is null, so return all labels .");
			sf = new SearchFilter();
		}
		sf.addDescOrder("createDate");
		return dbAccessor.pagedObjs(LabelMapping.class, sf);
	}
	
	@Override
	public String getConsoleName() {
		return "LabelManager";
	}

	@Override
	public boolean isExistLabelMapping(String objectType, String labelName, String attributeName,
			String attributeValue) throws IdMException {
		// A page of ten from offset 0 is enough, since only whether any row matches matters.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 10);
		// Each empty argument adds no condition; if all four are empty the query matches any
		// mapping.
		if(StringHelper.isNotEmpty(labelName)){
			sf.addEqCondition("labelName", labelName);
		}
		if(StringHelper.isNotEmpty(objectType)){
			sf.addEqCondition("objectType", objectType);
		}
		if(StringHelper.isNotEmpty(attributeName)){
			sf.addEqCondition("attributeName", attributeName);
		}
		if(StringHelper.isNotEmpty(attributeValue)){
			sf.addEqCondition("attributeValue", attributeValue);
		}
		PagedList pl = dbAccessor.pagedObjs(LabelMapping.class, sf);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("find label mapping by sf [")
				.append(sf).append("] , result [").append(pl).append("]").toString());
		}
		// True when this page holds at least one row, e.g. three matches give a page total of 3
		// and return true.
		if(pl == null || pl.getThisPageTotal() == 0){
			if(logger.isDebugEnabled()){
				logger.debug("label mappings is null or size is 0 , so return false !");
			}
			return false;
		}
		return true;
	}

	@Override
	public LabelMapping findLabelMappingById(int mappingId) throws IdMException {
		return (LabelMapping)dbAccessor.findObj(LabelMapping.class, "id", mappingId);
	}

	@Override
	public void remove(LabelMapping mapping) throws IdMException {
		if(mapping == null){
			logger.error("mapping is null !");
			return;
		}
		// Deleted straight through the database accessor; a null mapping is logged and ignored
		// above.
		dbAccessor.delete(mapping);
	}
	
}
