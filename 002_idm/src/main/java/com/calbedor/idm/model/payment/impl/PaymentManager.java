/*
 * Stores and looks up Payment records, which hold the merchant id, receive URL and secret key the
 * Chinabank handler signs with, through the IDBAccessor given to the constructor. Lookups go by
 * numeric id or by paymentName, and start does nothing, so construction is the only step needed
 * before use.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IPaymentManager;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class PaymentManager implements IPaymentManager,IContextModule{
	
	private static final Logger logger = Logger.getLogger(PaymentManager.class);
	private IDBAccessor dbAccessor;
	
	public PaymentManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public void addNew(Payment payment) throws IdMException {
		this.dbAccessor.save(payment);		
	}

	public void delete(Payment payment) throws IdMException {
		this.dbAccessor.delete(payment);
	}

	public PagedList pagedListPayments(SearchFilter searchFilter)
			throws IdMException {
		return this.dbAccessor.pagedObjs(Payment.class, searchFilter);
	}

	public void stop() {
		logger.debug("PaymentManager is stopped.");
	}

	public void update(Payment payment) throws IdMException {
		// Unlike BillManager.update, no updated time is set before writing.
		this.dbAccessor.update(payment);
	}

	public Payment find(int paymentId) throws IdMException {
		// Only negative ids are rejected here; zero is passed on, so find(0) queries the accessor
		// while find(-1) logs and returns null.
		if(paymentId < 0){
			logger.warn(new StringBuilder("get Payment paymentId [").append(paymentId).append("] is less than zero, so return null directly!").toString());
			return null;
		}
		return (Payment)this.dbAccessor.findObj(Payment.class,"id",paymentId);		
	}

	public Payment get(String paymentName) throws IdMException {
		// A blank name returns null without a query; otherwise the row whose paymentName matches
		// is fetched.
		if(StringHelper.isEmpty(paymentName)){
			logger.warn(new StringBuilder("get Payment name[").append(paymentName).append("] is empty, so return null directly!").toString());
			return null;
		}
		return (Payment)this.dbAccessor.findObj(Payment.class,"paymentName",paymentName);
	}

	public void start(IDSContext idsCtx) throws IdMException {
		
	}

	public String getConsoleName() {
		return "PaymentManager";
	}

}
