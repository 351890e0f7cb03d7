package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * Service facade over payments, bills, user accounts and refunds, where each call carries the
 * request context.
 */
public interface IPaymentService {
	
	/*--------------------支付接口---------------------*/
	/**
	 * 新建支付信息
	 * @param context
	 * @param payment
	 * @throws IdMException
	 */
	public void addPayment(RequestContext context, Payment payment)throws IdMException;
	/**
	 * 更新支付信息
	 * @param context
	 * @param payment
	 * @throws IdMException
	 */
	public void updatePayment(RequestContext context, Payment payment) throws IdMException;
	/**
	 * 删除支付信息
	 * @param context
	 * @param payment
	 * @throws IdMException
	 */
	public void deletePayment(RequestContext context, Payment payment)throws IdMException;
	/**
	 * 根据ID查询支付信息
	 * @param context
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public Payment findPaymentById(RequestContext context, int id) throws IdMException;
	/**
	 * 分页查询支付信息
	 * @param context
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListPayments(RequestContext context, SearchFilter filter)throws IdMException;
	/**
	 * 根据支付方式名称查询支付信息
	 * @param context
	 * @param paymentName
	 * @return
	 * @throws IdMException
	 */
	public Payment findPaymenByName(RequestContext context, String paymentName)throws IdMException;
	

	/*---------------------订单接口---------------------*/
	
	public void addBill(RequestContext context, Bill bill)throws IdMException;
	/**
	 * 更新订单
	 * @param context
	 * @param bill
	 * @throws IdMException
	 */
	public void updateBill(RequestContext context, Bill bill) throws IdMException;
	/**
	 * 删除订单
	 * @param context
	 * @param bill
	 * @throws IdMException
	 */
	public void deleteBill(RequestContext context, Bill bill)throws IdMException;
	/**
	 * 根据ID查询订单
	 * @param context
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public Bill findBillById(RequestContext context, int id) throws IdMException;
	/**
	 * 分页查询订单
	 * @param context
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListBills(RequestContext context, SearchFilter filter)throws IdMException;
	/**
	 * 根据订单号查询订单全部信息
	 * @param context
	 * @param orderId
	 * @return
	 * @throws IdMException
	 */
	public Bill findBillByOrderId(RequestContext context, String orderId)throws IdMException;
	/**
	 * 根据订单号和第三方支付类型查询订单全部信息
	 * @param context
	 * @param orderId
	 * @param payType
	 * 		第三方支付类型；我方的支付类型
	 * @return
	 * @throws IdMException
	 */
	public Bill findBill(RequestContext context, String orderId, String payType)throws IdMException;
	/**
	 * 自动确认收货。
	 * 
	 * @param context
	 * @param invoicesId
	 * @throws IdMException
	 */
	public void autoReceive(RequestContext context, String invoicesId) throws IdMException ,Exception;
	
	/**
	 * 确认收货。
	 * 
	 * @param context
	 * @param invoicesId
	 * @throws IdMException
	 */
	public void receive(RequestContext context, String invoicesId) throws IdMException ,Exception;
	
	
	/*----------------------账户接口--------------------*/
	/**
	 * 新建更新用户账户
	 * @param context
	 * @param userAccount
	 * @throws IdMException
	 */
	public void addOrUpdateAccount(RequestContext context, UserAccount userAccount)throws IdMException;
	/**
	 * 根据用户ID和支付方式查询该用户信息
	 * @param context
	 * @param userId
	 * 		用户ID；当为空时查询该支付方式中的所有账户信息
	 * @param payType
	 * 		支付方式
	 * @return
	 * @throws IdMException
	 */
	public UserAccount findAccount(RequestContext context, String userId, String payType)throws IdMException;
	/**
	 * 分页查询用户账户
	 * @param context
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListAccounts(RequestContext context, SearchFilter filter)throws IdMException;
	/**
	 * 使用用户账户支付
	 * @param context
	 * @param orderId
	 * 		订单号
	 * @throws IdMException
	 */
	public void paymentWithUserAccount(RequestContext context, String orderId)throws IdMException;
	
	/*---------------------退款接口-------------------*/
	/**
	 * 取消被快钱冻结的订单
	 * @param context
	 * @param orderId
	 * @throws IdMException
	 */
	public void cancelBill(RequestContext context, String orderId)throws IdMException;
	/**
	 * 退款
	 * @param context
	 * @param orderId
	 * 		退款申请订单号
	 * @param batchNo
	 * 		批次号
	 * @param refundAmount
	 * 		退款金额
	 * @param refundReason
	 * 		退款理由
	 * @param account
	 * 		账户登录名 充值目标账号
	 * @param accountName
	 * 		账户名 充值目标账户名
	 * @param remark
	 * 		备注
	 * @param bankCode
	 * 		银行编号
	 * @param isDeposit
	 * 		是否充值
	 * @throws IdMException
	 */
	public void refund(RequestContext context, String orderId, String batchNo, 
			String refundAmount, String refundReason,
			String account, String accountName,
			String remark, String bankCode, boolean isDeposit) throws IdMException;
	/**
	 * 通过订单号查找退款订单
	 * @param context
	 * @param orderid
	 * @return
	 * @throws IdMException
	 */
	public RefundOrder findRefundOrderByOrderId(RequestContext context,
			String orderid) throws IdMException;
	/**
	 * 通过filter查找BillMapping的分页数据
	 * @param context
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListBillMappings(RequestContext context,
			SearchFilter filter) throws IdMException ;
}
