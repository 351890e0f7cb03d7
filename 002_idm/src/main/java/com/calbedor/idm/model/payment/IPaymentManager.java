package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * Storage access for the payment methods that are configured.
 */
public interface IPaymentManager {
	/**
	 * 新建支付信息
	 * @param payment
	 * @throws IdMException
	 */
	public void addNew(Payment payment) throws IdMException;
	/**
	 * 删除支付信息
	 * @param payment
	 * @throws IdMException
	 */
	public void delete(Payment payment) throws IdMException;
	/**
	 * 更新支付信息
	 * @param payment
	 * @throws IdMException
	 */
	public void update(Payment payment)  throws IdMException;
	/**
	 * 分页查询支付信息
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListPayments(SearchFilter filter)throws IdMException;
	/**
	 * 根据ID查询查询支付信息
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public Payment find(int id) throws IdMException;
	/**
	 * 根据支付方式名称查询支付信息
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public Payment get(String name)throws IdMException;
}
