/*
 * Stores and looks up Bill records and their BillMapping records through the single IDBAccessor
 * handed to the constructor, which every method shares. Single-row lookups go by id, order id or
 * payment order id, and a blank key returns null without touching the accessor. Listing and
 * counting either pass a SearchFilter to the accessor or wrap a caller's HQL condition in a full
 * query run on the accessor cast to Hb3DataAccessor. start and stop only log, so construction is
 * the only step needed before use.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.access.rdb.Hb3DataAccessor;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.BillMapping;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IBillManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BillManager implements IBillManager,IContextModule{

	private static final Logger logger = Logger.getLogger(BillManager.class);
	/**
	 * Set once in the constructor and never reassigned; a null accessor makes every data call
	 * throw NullPointerException.
	 */
	private IDBAccessor dbAccessor;
	
	public BillManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public void addNew(Bill bill) throws IdMException {
		this.dbAccessor.save(bill);
	}
	
	public void delete(Bill bill) throws IdMException {
		this.dbAccessor.delete(bill);
	}

	public Bill find(int billId) throws IdMException {
		// Ids of zero or below are treated as absent: find(0) logs a warning and returns null
		// without a query.
		if(billId <= 0){
			logger.warn(new StringBuilder("get Bill billId [").append(billId).append("] is less than zero, so return null directly!").toString());
			return null;
		}
		return (Bill)this.dbAccessor.findObj(Bill.class,"id",billId) ;
	}

	public PagedList pagedListBills(SearchFilter searchFilter) throws IdMException {
		return this.dbAccessor.pagedObjs(Bill.class, searchFilter);
	}

	public void stop() {
		logger.info("BillManager is stopped.");	
	}

	public void update(Bill bill) throws IdMException {
		// The timestamp is set here just before the write, so any updatedTime the caller set is
		// overwritten with the current epoch milliseconds.
		bill.setUpdatedTime(System.currentTimeMillis());
		this.dbAccessor.update(bill);
	}
	
	public Bill findByOrderId(String orderId) throws IdMException {
		// Keys that StringHelper.isEmpty reports as empty give null without a lookup.
		if(StringHelper.isEmpty(orderId)){
			logger.warn(new StringBuilder("get Bill orderId [").append(orderId).append("] is null, so return null directly!").toString());
			return null;
		}
		return (Bill)this.dbAccessor.findObj(Bill.class,"orderId",orderId);
	}
	 
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info("BillManager is started.");	
	}

	public String getConsoleName() {
		return "BillManager";
	}

	public Bill find(String coAppOrderId, String coAppName) throws IdMException {
		// Each blank argument is left out of the filter rather than matched, so find("A7", null)
		// filters on coAppOrderId alone; if both are blank the filter gets no condition at all.
		SearchFilter searchFilter = new SearchFilter();
		if(!StringHelper.isEmpty(coAppOrderId)){
			searchFilter.addEqCondition("coAppOrderId",coAppOrderId);
		}
		if(!StringHelper.isEmpty(coAppName)){
			searchFilter.addEqCondition("coAppName",coAppName);
		}
		List<Bill> bills = this.dbAccessor.findObjs(Bill.class,searchFilter);
		// Only the first match is kept; an empty result list gives null.
		return bills.size() > 0 ? bills.get(0) : null;
	}

	public int getCount(SearchFilter sf) throws IdMException {
		return this.dbAccessor.getCount(Bill.class,sf);
	}

	public PagedList pagedBills(HQL hqlSearchExpression, int startPos,
			int maxResult) throws IdMException {
		// A blank condition returns an empty page instead of running "from Bill where" with
		// nothing after it.
		if(hqlSearchExpression.isEmpty()){
			logger.warn(new StringBuilder("get hqlSearchExpression[").append(hqlSearchExpression).append("] is empty, so return directly!").toString());
			return new PagedList(0, maxResult, 0, new ArrayList());
		}
		// The query is built as "from Bill where" + condition + " order by id desc ", so the
		// caller supplies only the condition and rows with the highest ids come first.
		HQL hql = new HQL();
		hql.append("from Bill where");
		hql.append(hqlSearchExpression);
		hql.append(" order by id desc ");
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Search bill hql：").append(hql.toString()).toString());
		}	
		try{
			 // Needs the accessor to be a Hb3DataAccessor; a ClassCastException or any query
			 // failure is caught, logged and turned into an empty page, so a caller sees a failure
			 // the same way as no matches.
			 return ((Hb3DataAccessor)this.dbAccessor).pagedHQLQuery(hql, startPos, maxResult);
		}catch(Exception e){
			logger.error(new StringBuilder("error while pagedList bill by hql [").append(hql).append("] .").toString(),e); 
		}
		return new PagedList(0, maxResult, 0, new ArrayList());

	}

	public void addBillMapping(BillMapping billMapping) throws IdMException{
		this.dbAccessor.save(billMapping);
	}
	
	/**
	 * Same filtering rule as find(coAppOrderId, coAppName): blank arguments add no condition, and
	 * the first BillMapping found, or null, is returned.
	 */
	public BillMapping find(String coAppName, String orderId, String payType)
			throws IdMException {
		SearchFilter searchFilter = new SearchFilter();
		if(!StringHelper.isEmpty(coAppName)){
			searchFilter.addEqCondition("coAppName",coAppName);
		}
		if(!StringHelper.isEmpty(orderId)){
			searchFilter.addEqCondition("orderId",orderId);
		}
		if(!StringHelper.isEmpty(payType)){
			searchFilter.addEqCondition("payType",payType);
		}
		List<BillMapping> billMappings = this.dbAccessor.findObjs(BillMapping.class,searchFilter);
		return billMappings.size() > 0 ? billMappings.get(0) : null;
	}

	public void updateBillMapping(BillMapping billMapping) throws IdMException {
		// Overwrites updatedTime with the current time before writing, as update does for Bill.
		billMapping.setUpdatedTime(System.currentTimeMillis());
		this.dbAccessor.update(billMapping);
	}

	public Bill findByPaymentOrderId(String paymentOrderId) throws IdMException {
		if(StringHelper.isEmpty(paymentOrderId)){
			logger.warn(new StringBuilder("get Bill paymentOrderId [").append(paymentOrderId).append("] is null, so return null directly!").toString());
			return null;
		}
		return (Bill)this.dbAccessor.findObj(Bill.class,"paymentOrderId",paymentOrderId);
	}
	
	public int totalBillMapping(HQL hqlSearchExpression) throws IdMException {
		// Counts BillMapping rows matching the condition; a blank condition, or any exception from
		// the cast or the query, gives 0.
		if(hqlSearchExpression.isEmpty()){
			logger.warn(new StringBuilder("get hqlSearchExpression[").append(hqlSearchExpression).append("] is empty, so return directly!").toString());
			return 0;
		}
		HQL hql = new HQL();
		hql.append("from BillMapping where");
		hql.append(hqlSearchExpression);
		hql.append(" order by id desc ");
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Search billMapping hql：").append(hql.toString()).toString());
		}	
		try{
			 return ((Hb3DataAccessor)this.dbAccessor).totalByHQL(hql);
		}catch(Exception e){
			logger.error(new StringBuilder("error while pagedList billMapping by hql [").append(hql).append("] .").toString(),e); 
		}
		return 0;
	}

	public int totalBillMapping(SearchFilter sf) throws IdMException {
		// This method and pagedBillMappings cast without a catch, so an accessor that is not a
		// Hb3DataAccessor throws ClassCastException to the caller.
		return ((Hb3DataAccessor)this.dbAccessor).getCount(BillMapping.class,sf);
	}

	public PagedList pagedBillMappings(SearchFilter sf) throws IdMException {
		return ((Hb3DataAccessor)this.dbAccessor).pagedObjs(BillMapping.class,sf);
	}
}
