package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.BillMapping;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * Storage access for bills and for the bill mappings attached to them.
 */
public interface IBillManager {

	/**
	 * 新建订单
	 * @param bill
	 * @throws IdMException
	 */
	public void addNew(Bill bill)throws IdMException;
	/**
	 * 删除订单
	 * @param bill
	 * @throws IdMException
	 */
	public void delete(Bill bill) throws IdMException;
	/**
	 * 更新订单
	 * @param bill
	 * @throws IdMException
	 */
	public void update(Bill bill) throws IdMException;
	/**
	 * 分页查询订单信息
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListBills(SearchFilter filter) throws IdMException;
	/**
	 * 查询订单信息
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public Bill find(int id) throws IdMException;
	/**
	 * 根据订单号查询订单对象
	 * @param orderId
	 * @return
	 * @throws IdMException
	 */
	public Bill findByOrderId(String orderId) throws IdMException;
	/**
	 * 根据订单号和第三方支付类型查询订单信息
	 * @param orderId 订单号
	 * @param payType 第三方支付类型
	 * @return
	 * @throws IdMException
	 */
	public Bill find(String orderId,String payType) throws IdMException;
	/**
	 * Counts the bills that match the filter, presumably for paging alongside pagedListBills.
	 */
	public int getCount(SearchFilter filter)throws IdMException;
	/**
	 * 通过HQL来查询订单
	 * @param hql
	 * @param currPage
	 * @param pageSize
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedBills(HQL hql, int currPage, int pageSize) throws IdMException;
	/**
	 * 新建订单映射
	 * @param billMapping
	 * @throws IdMException
	 */
	public void addBillMapping(BillMapping billMapping)throws IdMException;
	/**
	 * 更新订单映射
	 * @param billMapping
	 * @throws IdMException
	 */
	public void updateBillMapping(BillMapping billMapping)throws IdMException;
	/**
	 * Finds a bill mapping by order id, mapping name and business name.
	 */
	public BillMapping find(String orderId, String mappingName, String businessName) throws IdMException;
	public PagedList pagedBillMappings(SearchFilter filter) throws IdMException;
	/**
	 * There are two forms of the count, one driven by an HQL query and one by a SearchFilter.
	 */
	public int totalBillMapping(HQL hql) throws IdMException;
	public int totalBillMapping(SearchFilter filter) throws IdMException;
	/**
	 * 根据第三方支付平台orderId查询bill
	 * @param paymentOrderId
	 * @return
	 */
	public Bill findByPaymentOrderId(String paymentOrderId)throws IdMException;
}
