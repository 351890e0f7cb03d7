package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * Storage access for refund orders.
 */
public interface IRefundManager {

	/**
	 * 添加新的退款订单
	 * 
	 * @param refundOrder
	 * @throws IdMException
	 */
	public void addNew(RefundOrder refundOrder) throws IdMException;

	/**
	 * 删除退款订单
	 * 
	 * @param refundOrder
	 * @throws IdMException
	 */
	public void delete(RefundOrder refundOrder) throws IdMException;

	/**
	 * 更新退款订单
	 * 
	 * @param refundOrder
	 * @throws IdMException
	 */
	public void update(RefundOrder refundOrder) throws IdMException;

	/**
	 * 分页查询退款订单
	 * 
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListRefundOrders(SearchFilter filter)
			throws IdMException;

	/**
	 * 通过Id来查询退款信息
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public RefundOrder find(int id) throws IdMException;

	/**
	 * 根据批次号找到对应的退款订单
	 * 
	 * @param batchNo
	 * @return
	 * @throws IdMException
	 */
	public RefundOrder findByBatchNo(String batchNo) throws IdMException;

	/**
	 * 根据订单号找到对应的退款订单
	 * 
	 * @param orderId
	 * @return
	 * @throws IdMException
	 */
	public RefundOrder findByOrderId(String orderId) throws IdMException;

	/**
	 * 通过HQL来查询退款订单
	 * 
	 * @param hql
	 * @param currPage
	 * @param pageSize
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedRefundOrders(HQL hql, int currPage, int pageSize)
			throws IdMException;
}
