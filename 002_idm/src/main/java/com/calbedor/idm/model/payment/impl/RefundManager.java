/*
 * Saves, updates, deletes and looks up RefundOrder records through the IDBAccessor passed to the
 * constructor. start and stop only log. The find methods call findObj with a property name (id,
 * orderId or batchNo) and cast the result. update stamps updatedTime before writing, and both
 * paged listing methods return null.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IRefundManager;

import org.apache.log4j.Logger;

/**
 * 退款Refundorder表单管理
 */
public class RefundManager implements IRefundManager,IContextModule {
	private static final Logger logger = Logger.getLogger(RefundManager.class);
	private IDBAccessor dbAccessor;

	/**
	 * Every operation goes through this accessor, which is supplied once and never replaced.
	 */
	public RefundManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info("RefundManager is started.");
	}

	@Override
	public String getConsoleName() {
		return "RefundManager";
	}

	@Override
	public void stop() {
		logger.info("RefundManager is stop.");
	}

	@Override
	public void addNew(RefundOrder refundOrder) throws IdMException {
		this.dbAccessor.save(refundOrder);
	}

	@Override
	public void delete(RefundOrder refundOrder) throws IdMException {
		this.dbAccessor.delete(refundOrder);
	}

	@Override
	public void update(RefundOrder refundOrder) throws IdMException {
		// The timestamp is set in milliseconds before the write, so the stored row carries the
		// update time.
		refundOrder.setUpdatedTime(System.currentTimeMillis());
		this.dbAccessor.update(refundOrder);
	}

	@Override
	public PagedList pagedListRefundOrders(SearchFilter searchFilter)
			throws IdMException {
		return null;
	}

	@Override
	public RefundOrder find(int refundOrderId) throws IdMException {
		 // findObj matches on the named property "id"; the result is cast to RefundOrder.
		 return (RefundOrder) this.dbAccessor.findObj(RefundOrder.class,"id", refundOrderId);
	}

	@Override
	public RefundOrder findByOrderId(String orderId) throws IdMException {
		return (RefundOrder) this.dbAccessor.findObj(RefundOrder.class,"orderId", orderId);
	}

	@Override
	public PagedList pagedRefundOrders(HQL hqlSearchExpression, int startPos,
			int maxResult) throws IdMException {
		return null;
	}

	@Override
	public RefundOrder findByBatchNo(String batchNo) throws IdMException {
		// Looks up by the "batchNo" property the same way, for callers that hold a refund batch
		// number instead of an id.
		return (RefundOrder) this.dbAccessor.findObj(RefundOrder.class,"batchNo", batchNo);	
	}

}
