/*
 * Handles payments for the IDS system. It stores payment platforms, bills, user accounts and
 * refund orders through managers taken from the context, and turns platform callbacks into bill
 * status changes. A callback enters through receive (the browser's synchronous return) or
 * autoReceive (the platform's server notice), gets a handler chosen by platform type, is verified,
 * and then goes to payment, refund or deposit-back processing. Each processed result finds or
 * creates BillMapping rows, one per application listed in the payment's notify URLs, and a
 * synchronous flow also redirects the browser to the application's return URL with an MD5-signed
 * query. A background thread started by start() resends pending or failed mappings until their
 * retry count reaches a configured maximum, and stop() ends it.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.dev4.jdk16.utils.BigDecimalUtil;
import com.calbedor.dev4.jdk16.utils.NumberUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.BillMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.PaymentException;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IAccountManager;
import com.calbedor.idm.model.payment.IBillManager;
import com.calbedor.idm.model.payment.IPaymentHandler;
import com.calbedor.idm.model.payment.IPaymentManager;
import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.model.payment.IRefundManager;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

/**
 * IDS支付服务实现类
 */
public class PaymentService implements IPaymentService,
		IContextModule {
	private static final Logger logger = Logger
			.getLogger(PaymentService.class);
	/** 支付接口 */
	private IPaymentManager paymentManager;
	/** 账单管理接口 */
	private IBillManager billManager;
	/** 上下文*/
	private IDSContext idsCtx;
	/** 账户管理接口*/
	private IAccountManager accountManager;
	/** 退款订单管理接口*/
	private IRefundManager refundManager;
	/** 发送支付结果的线程*/
	private Thread billInfoSendThread;
	/** 发送支付结果的开关*/
	private volatile boolean billInfoSendThreadDone = false;

	/**
	 * Caches the four managers from the given context once. Every later delegating method uses
	 * these references, so the context must already hold them when the service is built.
	 */
	public PaymentService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;	
		/** 获取支付接口对象 */
		paymentManager = idsCtx.getPaymentManager();
		/** 获取账单管理对象 */
		billManager = idsCtx.getBillManager();
		/** 获取账户管理对象*/
		accountManager = idsCtx.getAccountManager();
		/** 获取退款管理对象*/
		refundManager = idsCtx.getRefundManager();
	}

	/**
	 * Creates and starts the resend thread only when the field is still null, so repeated calls
	 * never start a second thread. The thread name is a fixed prefix followed by the context's
	 * hashCode.
	 */
	public void start(IDSContext idsCtx) throws IdMException {
		if (this.billInfoSendThread == null) {
			// 每隔一段时间扫描billMapping中没有成功推送的订单，循环推送
			this.billInfoSendThread = new Thread(new BillInfoSendThread());
			this.billInfoSendThread.setName(new StringBuilder().append("TRSIDS.")
							.append("BillInfoSendThread")
							.append(idsCtx.hashCode()).toString());
			this.billInfoSendThread.start();
		}
		if (logger.isDebugEnabled())
			logger.debug("PaymentService is started.");
	}

	/**
	 * The volatile flag is set before the interrupt so that the loop in BillInfoSendThread sees it
	 * once the interrupt cuts its sleep short. An interrupt alone would only be caught and logged,
	 * and the loop would carry on. The method dereferences the thread field, so start must have
	 * run first.
	 */
	public void stop() {
		// 将线程中断
		this.billInfoSendThreadDone = true;
		this.billInfoSendThread.interrupt();
		this.billInfoSendThread.stop();
		if (logger.isDebugEnabled())
			logger.debug("PaymentService is stopped.");
	}

	/**
	 * 添加支付对象
	 */
	public void addPayment(RequestContext requestContext, Payment payment) throws IdMException {
		// Passes straight to the payment manager. The request context is not used here or by the
		// other plain delegating methods down to findBillByOrderId.
		paymentManager.addNew(payment);
	}

	/**
	 * 更新支付对象
	 */
	public void updatePayment(RequestContext requestContext,
			Payment payment) throws IdMException {
		paymentManager.update(payment);
	}

	/**
	 * 删除支付对象
	 */
	public void deletePayment(RequestContext requestContext,
			Payment payment) throws IdMException {
		paymentManager.delete(payment);
	}

	/**
	 * 根据id查找支付对象
	 */
	public Payment findPaymentById(RequestContext requestContext,
			int paymentId) throws IdMException {
		return paymentManager.find(paymentId);
	}

	/**
	 * 分页列出支付系统
	 */
	public PagedList pagedListPayments(RequestContext requestContext,
			SearchFilter searchFilter) throws IdMException {
		return paymentManager.pagedListPayments(searchFilter);
	}

	/**
	 * 根据名字查找支付系统
	 */
	public Payment findPaymenByName(RequestContext requestContext,
			String paymentName) throws IdMException {
		return paymentManager.get(paymentName);
	}

	/**
	 * 添加订单
	 */
	public void addBill(RequestContext requestContext, Bill bill)
			throws IdMException {
		billManager.addNew(bill);
	}

	/**
	 * 删除订单
	 */
	public void deleteBill(RequestContext requestContext, Bill bill)
			throws IdMException {
		billManager.delete(bill);
	}

	/**
	 * 通过id查找订单
	 */
	public Bill findBillById(RequestContext requestContext, int billId)
			throws IdMException {
		return billManager.find(billId);
	}

	/**
	 * 分页列出订单
	 */
	public PagedList pagedListBills(RequestContext requestContext,
			SearchFilter searchFilter) throws IdMException {
		return billManager.pagedListBills(searchFilter);
	}

	/**
	 * 更新订单
	 */
	public void updateBill(RequestContext requestContext, Bill bill)
			throws IdMException {
		billManager.update(bill);
	}

	/**
	 * 通过OrderId查出订单
	 */
	public Bill findBillByOrderId(RequestContext requestContext,
			String orderId) throws IdMException {
		// Callers in this class treat a null result as meaning that no bill has this IDS orderId.
		return billManager.findByOrderId(orderId);
	}

	/**
	 * 自动推送第三方支付平台异步通知结果
	 */
	public void autoReceive(RequestContext requestContext, String paymentType) throws IdMException,
			Exception {
		// Entry point for the platform's server-to-server notice. The handler's prepare runs with
		// true, and the result is processed with isAutoReceive true. In that mode, lookup failures
		// write a reply to the platform through the response writer, and a failed verification
		// returns quietly instead of throwing.
		String orderId = "";
		String realAmount = "";
		String moneyType = "";
		String res = "";
		String tradeName = "";
		Properties properties = new java.util.Properties();
		
		IPaymentHandler paymentHandler = getPaymentHandler(paymentType);
		
		Map<String, String> paymentInfo = new HashMap<String, String>();
		try {
			paymentHandler.start(idsCtx);
			//获取支付结果信息
			paymentInfo = paymentHandler.prepare(requestContext,true);
		} catch (IdMException e) {
			logger.error("prepare payment occur error",e);
			// An IdMException from start or prepare is logged with its stack trace and rethrown as
			// a PaymentException that carries only the message.
			throw new PaymentException(e.getMessage());
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("input info orderId[")
					.append(orderId).append("],realAmount[")
					.append(realAmount).append("],moneyType[")
					.append(moneyType).append("],paymentType[")
					.append(paymentType).append("].")
					.toString());
		}				
	
		receivePaymentResult(paymentHandler,paymentType,
				requestContext, paymentInfo,true);		
	}
	
	/**
	 * Maps the four known type strings to a new handler instance on each call, so handler state
	 * lasts for one notification. Any other value, null included, gives null. The ifs are
	 * independent, but the strings are distinct, so at most one of them matches.
	 */
	private IPaymentHandler getPaymentHandler(String paymentType){
		//创建支付处理类实例
		IPaymentHandler paymentHandler = null;
		if ("chinabank".equals(paymentType)) {
			paymentHandler = new ChinabankPaymentHandler();
		}
		if ("paypal".equals(paymentType)) {
			paymentHandler = new PaypalPaymentHandler();
		}
		if ("alipay".equals(paymentType)) {
			paymentHandler = new AlipayPaymentHandler();
		}
		if ("upop".equals(paymentType)) {
			paymentHandler = new UpopPaymentHandler();
		}
		return paymentHandler;
	}

	/**
	 * 推送第三方支付平台同步通知结果
	 */
	public void receive(RequestContext requestContext, String paymentType)
			throws IdMException, Exception {
		// Entry point for the browser's synchronous return from the platform. prepare runs with
		// false, and the result is processed with isAutoReceive false, so a failed verification
		// throws and a processed payment ends in a redirect to the application.
		Map<String,String> paymentInfo = new HashMap<String, String>();
				
		//根据支付方式得到支付处理器
		IPaymentHandler paymentHandler = getPaymentHandler(paymentType);
		
		// Rejecting an unknown type here keeps a null handler from reaching start below.
		if(paymentHandler==null){
			throw new IdMException("该支付平台处理器不存在!");
		}
		
		try {
			paymentHandler.start(idsCtx);
			// 获得支付结果信息
			paymentInfo = paymentHandler.prepare(requestContext,false);
		} catch (IdMException e) {
			// Only the message is carried into the new exception; the original exception and its
			// stack trace are not attached.
			throw new IdMException(e.getMessage());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("get info paymentHandler:")
					.append(paymentHandler).append(",paymentInfo:")
					.append(paymentInfo).append(",paymentType:")
					.append(paymentType).toString());
		}		
		receivePaymentResult(paymentHandler, paymentType,
				requestContext, paymentInfo,false);
	}

	/*
	 * 内部方法，推送第三方支付平台通知结果
	 */
	private void receivePaymentResult(IPaymentHandler paymentHandler,
			String paymentType, RequestContext requestContext,
			Map<String, String> paymentInfo, boolean isAutoReceive)
			throws IdMException, Exception {
		
		// Shared by both entry points, and its order of steps matters. A refund batch number first
		// replaces orderId with the refund order's orderId. findBill then either returns a bill or
		// answers the platform and throws. Next the bill's payment is loaded, the handler verifies
		// the notice, and only a verified notice is routed on. Example: if batchNo 'B1' belongs to
		// a refund order with orderId 'O9', the bill lookup uses 'O9' whatever orderId the
		// platform sent.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("input info requestContext:")
					.append(requestContext).append(",paymentType:")
					.append(paymentType).append(",paymentInfo:")
					.append(paymentInfo).append(",isAutoReceive:")
					.append(isAutoReceive).toString());
		}
		
		// A null map is rejected before any lookup or reply to the platform.
		if (paymentInfo == null) {
			throw new IdMException("从支付平台获取的支付结果信息为空!");
		}
		// The keys read here are orderId, realAmount, moneyType, res, paymentOrderId and batchNo.
		// An absent key yields null from the map.
		String orderId = paymentInfo.get("orderId");
		String realAmount = paymentInfo.get("realAmount");
		String moneyType = paymentInfo.get("moneyType");
		if (StringHelper.isEmpty(moneyType)) {
			//如果支付平台返回币种为空，则默认是人民币，人为补上，
			//为了下面打印log时方便，美观
			moneyType	= PaymentConst.CurrencyType.RMB.getLabel();
		}
		String res = paymentInfo.get("res");
		String paymentOrderId = paymentInfo.get("paymentOrderId");
		String batchNo = paymentInfo.get("batchNo");
		
		if (StringHelper.isNotEmpty(batchNo)) {
			//表明是退款推送的结果
			RefundOrder refundOrder = refundManager.findByBatchNo(batchNo);
			// An unknown batch is written to the operation log under SYSTEM, and the method
			// returns without answering the platform or throwing.
			if (refundOrder == null) {
				idsCtx.getUIService().log((byte) 11, "SYSTEM",
						new StringBuilder().append("退款批次号为[").append(batchNo)
						.append("]的退款申请不存在!").toString(), requestContext.getClientIP(), null,
						"ids", false);
				return;
			}
			orderId = refundOrder.getOrderId();
		}
		
		// findBill never returns null, because on a miss it has already answered the platform and
		// thrown, so bill is used directly here.
		Bill bill = findBill(paymentType, requestContext, paymentInfo, isAutoReceive, orderId, realAmount, moneyType, paymentOrderId);
		// The platform's raw res value is put on the bill before verification, so the failure logs
		// and saves that follow carry it.
		bill.setResponseStatus(res);
		// The payment is the one recorded on the bill. NumberUtil.parseInt converts the stored
		// paymentId string into the int key.
		Payment payment = findPaymentById(requestContext, NumberUtil
				.parseInt(bill.getPaymentId()));
		
		
		if (payment == null) {

			idsCtx.getUIService().log((byte) 11, requestContext.getUserName(),
							new StringBuilder().append("不存在第三方平台ID为[")
									.append(bill.getPaymentId())
									.append("]的信息!").toString(),
							requestContext.getClientIP(), null,
							bill.getCoAppName(), false);

			logger
					.error(new StringBuilder().append(
							"get payment is null,while paymentId[").append(
							bill.getPaymentId()).append("],bill[").append(bill)
							.append("],realAmount[").append(realAmount).append(
									"],moneyType[").append(moneyType).append(
									"],loginUserName[").append(
									requestContext.getUserName()).append(
									"],isAutoReceive[").append(isAutoReceive)
							.append("],requestContext[").append(requestContext)
							.append("].").toString());
			// In asynchronous mode the platform gets its error body before the exception ends
			// processing.
			resPaymentResult(requestContext, paymentType, isAutoReceive);
			throw new PaymentException(new StringBuilder().append(
					"不存在第三方平台ID为").append(bill.getPaymentId()).append("的信息!")
					.toString());
		}
		
		if (paymentHandler == null) {
			
			idsCtx.getUIService().log((byte) 11, requestContext
							.getUserName(), new StringBuilder().append(
							"第三方支付平台[").append(payment.getPaymentName()).append("]的处理器为空，").append("其中订单号[").append(bill.getOrderId())
							.append("]").toString(), requestContext.getClientIP(), null,
							bill.getCoAppName(), false);
			
			logger.error(new StringBuilder().append(
					"get paymentHandler is null,while bill[").append(bill)
					.append("],payment[").append(payment).append(
							"],realAmount[").append(realAmount).append(
							"],moneyType[").append(moneyType).append(
							"],uerName[").append(requestContext.getUserName())
					.append("],isAutoReceive[").append(isAutoReceive).append(
							"],requestContext[").append(requestContext).append(
							"].").toString());
			
			resPaymentResult(requestContext, paymentType, isAutoReceive);
			throw new PaymentException(new StringBuilder().append("第三方支付平台:")
					.append(payment.getPaymentName()).append("的处理器为空!")
					.toString());
		}

		// responseResult checks the notice against the bill and payment. Its boolean alone decides
		// between processing and rejection.
		if (paymentHandler.responseResult(requestContext, bill,
				payment, isAutoReceive)) {

			// batchNo is read from the map again and holds the same value as the local. A
			// deposit-back notice is recognised by paymentRefundId, and anything with neither key
			// is treated as an ordinary payment result.
			if (StringHelper.isNotEmpty(paymentInfo.get("batchNo"))) {
				//表明是退款推送的结果
				processRefundResult(paymentHandler, requestContext,
						paymentInfo, bill, payment);
			} else  if(StringHelper.isNotEmpty(paymentInfo.get("paymentRefundId"))){
				processDespositBackResult(paymentHandler, requestContext,
						paymentInfo, bill, payment);
			} else {
				processPaymentResult(paymentHandler, requestContext,paymentInfo, isAutoReceive,
						realAmount, moneyType, bill, payment);				
			}
			//停止支付处理器
			paymentHandler.stop();
		} else {
			
			idsCtx.getUIService().log((byte) 11, requestContext
					.getUserName(), new StringBuilder().append(
					"订单[").append(bill.getOrderId()).append("]通过第三方平台[")
					.append(payment.getDisplayName()).append("]付款，服务器验证失败")
					.toString(), requestContext.getClientIP(),
					requestContext.getServerSessionId(),
					bill.getCoAppName(), false);

			logger.error(new StringBuilder().append(
					"get payment server response fail,while orderId[").append(
							bill.getOrderId()).append("] pay by paymentName[")
							.append(payment.getPaymentName()).append(
									"],get responseStatus[").append(
									bill.getResponseStatus()).append(
									"],bill[").append(bill).append(
									"],isAutoReceive[").append(isAutoReceive)
							.append("],requestContext[").append(requestContext)
							.append("].").toString());
			// For a server notice, a failed verification is only logged, and this method writes no
			// error body. A synchronous caller gets a PaymentException instead.
			if (isAutoReceive)
				return;
			else
				throw new PaymentException("服务器验证失败!");
		}
	}

	/**
	 * Finds the refund order by the bill's orderId, because a notice routed here has no batchNo. A
	 * missing order is only logged. The handler decides the outcome, and only a failure changes
	 * state here: the bill becomes REFUNDFAILED, both records are saved, and mappings with
	 * DEPOSITBACK pay type are prepared for the applications. A success is only written to the
	 * operation log.
	 */
	private void processDespositBackResult(
			IPaymentHandler paymentHandler,
			RequestContext requestContext,
			Map<String, String> paymentInfo,
			Bill bill, Payment payment) throws IdMException {
		//处理充退结果操作
		RefundOrder refundOrder = refundManager.findByOrderId(bill.getOrderId());
		if (refundOrder == null) {
			// 指定原订单ID，无法找到
			logger.error(new StringBuilder().append(
					"get refundOrder is null,while paymentRefundId[").append(
							paymentInfo.get("paymentRefundId")).append("],bill[").append(bill)
							.append("],payment[").append(payment).append("]")
							.toString());
			return;
		}
		boolean depositBackResult = paymentHandler.depositBackResult(
				requestContext, refundOrder, bill, payment);
		if(!depositBackResult){
			// 充退失败，则更新订单状态为充退失败
			bill.setStatus(PaymentConst.BillStatus.REFUNDFAILED
					.getLabel());
			updateBill(requestContext, bill);
			refundManager.update(refundOrder);
			createBillMappingWithSendResult(bill, payment,
					PaymentConst.PayType.DEPOSITBACK.getName(), refundOrder, null, true, requestContext);
		}
		
		idsCtx.getUIService().log((byte) 11, "SYSTEM",
				new StringBuilder().append(
						"第三方平台[").append(payment.getDisplayName())
						.append("]推送用户[").append(bill.getPayer())
						.append("]的订单[").append(bill.getOrderId())
						.append("]充退结果[").append(
								depositBackResult ? "成功]"
										: new StringBuilder().append("失败]，原因[")
												.append(
														refundOrder
																.getFailReason())
												.append("]").toString())
						.toString(), requestContext.getClientIP(),
				requestContext.getServerSessionId(), bill.getCoAppName(),
				depositBackResult);
	}

	/**
	 * Refund counterpart of the deposit-back path, keyed by batch number. Both outcomes are saved:
	 * success sets REFUNDSUCCESS and clears the failure reason, while failure sets REFUNDFAILED
	 * and leaves the reason as it is. Mappings are then prepared with REFUND pay type and async
	 * true, whichever way the notice arrived, so this result reaches the applications through the
	 * background resend thread.
	 */
	private void processRefundResult(IPaymentHandler paymentHandler,
			RequestContext requestContext,
			Map<String, String> paymentInfo, Bill bill,
			Payment payment) throws IdMException {
		
		//处理退款结果操作
		RefundOrder refundOrder = refundManager.findByBatchNo(paymentInfo
				.get("batchNo"));

		if (refundOrder == null) {

			// 该批次号的退款订单不存在
			logger
					.error(new StringBuilder().append(
							"get refundOrder is null,while batchNo[").append(
							paymentInfo.get("batchNo")).append("],bill[")
							.append(bill).append("],payment[").append(payment)
							.append("]").toString());
			return;
		}
		boolean refundResult = paymentHandler.refundResult(requestContext,
				refundOrder, bill, payment);

		if (refundResult) {
			bill.setStatus(PaymentConst.BillStatus.REFUNDSUCCESS.getLabel());
			refundOrder.setFailReason("");
		} else {
			// 退款失败，则更新订单状态为退款失败
			bill.setStatus(PaymentConst.BillStatus.REFUNDFAILED.getLabel());
		}
		updateBill(requestContext, bill);
		refundManager.update(refundOrder);

		createBillMappingWithSendResult(bill, payment,
				PaymentConst.PayType.REFUND.getName(), refundOrder, null, true, requestContext);
		
		idsCtx.getUIService().log((byte) 11, "SYSTEM",
				new StringBuilder().append(
						"第三方平台[").append(payment.getDisplayName()).append(
						"]推送用户[").append(bill.getPayer()).append("]的订单[").append(
						bill.getOrderId()).append("]退款结果[").append(
						refundResult ? "成功]" : new StringBuilder().append(
								"失败]，原因[").append(
								refundOrder.getFailReason()).append("]")
								.toString()).toString(),
				requestContext.getClientIP(), requestContext
						.getServerSessionId(), bill.getCoAppName(),
				refundResult);
	}

	
	
	/**
	 * Has three outcomes. A bill already FINISHED is left unchanged and only logged, so a repeated
	 * platform push neither re-stamps the bill nor credits an account again. Otherwise the
	 * handler's isSuccessPay chooses between FINISHED and FAILED. Every outcome, the repeat
	 * included, ends in createBillMappingWithSendResult with async equal to isAutoReceive, so a
	 * synchronous repeat still redirects the user.
	 */
	private void processPaymentResult(IPaymentHandler paymentHandler,
			RequestContext requestContext,
			Map<String, String> paymentInfo, boolean isAutoReceive,
			String realAmount, String moneyType, Bill bill,
			Payment payment) throws IdMException, Exception {
		
		// An empty user name falls back to SYSTEM in the operation log entries below.
		String userName = StringHelper.isEmpty(requestContext.getUserName())?
				"SYSTEM" : requestContext.getUserName();
		if (PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus())) {
			//已经支付完成，重复推送结果，仅记录日志
			logger.info(new StringBuilder().append("order[")
					.append(bill.getOrderId()).append(
							"] has pay finished,do not need to pay for the results of repeated push.")
					.append("while bill[").append(bill).append("],payment[")
					.append(payment).append("],realAmount[").append(
							realAmount).append("],moneyType[").append(
							moneyType).append("],userName[").append(userName)
					.append("],isAutoReceive[").append(isAutoReceive).append(
							"],requestContext[").append(requestContext).append(
							"].").toString());
		} else if (paymentHandler.isSuccessPay(requestContext,
				paymentInfo, isAutoReceive)) {
			//支付成功
			bill.setStatus(PaymentConst.BillStatus.FINISHED.getLabel());
			// realAmount is the amount string the platform reported. It becomes the stored real
			// amount, while the bill's ordered amount is left as it was.
			bill.setRealAmount(BigDecimalUtil.parse(realAmount));
			bill.setPayTime(System.currentTimeMillis());
			bill.setPaymentOrderId(paymentInfo.get("paymentOrderId"));
			updateBill(requestContext, bill);
			//记入日志,如果是充值类型，且配置文件中设置开关，添加支持用户账户为true 
			idsCtx.getUIService().log((byte) 11, userName,
									new StringBuilder().append("用户[")
											.append(bill.getPayer()).append(
													"]的订单[").append(
													bill.getOrderId()).append(
													"]通过第三方平台[").append(
													payment.getDisplayName())
											.append("]实际付款[").append(
													realAmount).append(moneyType)
											.append("]成功").toString(),
									requestContext.getClientIP(),
									requestContext.getServerSessionId(),
									bill.getCoAppName(), true);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("order[").append(
						bill.getOrderId()).append(
						"] pay success,while bill[").append(bill).append(
						"],payment[").append(payment).append("],realAmount[")
						.append(realAmount).append("],moneyType[").append(
								moneyType).append("],loginUserName[").append(
								requestContext.getUserName()).append(
								"],isAutoReceive[").append(isAutoReceive)
						.append("],requestContext[").append(requestContext)
						.append("].").toString());
			}
			
			// The account credit stays off unless the config key sys.payment_is_use_user_accout is
			// true. The default is false.
			boolean isUseUserAccount = idsCtx.getGlobalConfigMgr()
					.getConfigValueAsBool(
							"sys.payment_is_use_user_accout", false);
			
			// Only CHARGE bills credit the payer's account, and the credit uses the bill's ordered
			// amount, not realAmount. Example: an account holding 20 in the bill's currency and a
			// bill amount of 50 give a stored balance of 70. If there is no account yet, a new one
			// is built for the payer and currency and gets the same addition.
			if(isUseUserAccount&&
					PaymentConst.PayType.CHARGE.getName().equals(bill.getPayType())){
				//需要充值到用户账户only for personal
				UserAccount userAccount = findAccount(requestContext,
						bill.getPayer(), bill.getMoneyType());
				if(userAccount == null){
					userAccount = new UserAccount();
					userAccount.setUserName(bill.getPayer());
					userAccount.setMoneyType(bill.getMoneyType());
					userAccount.setCreatedTime(System.currentTimeMillis());
				}
				userAccount.setAmount(BigDecimalUtil.add(userAccount.getAmount(), bill.getAmount()));
				userAccount.setUpdatedTime(System.currentTimeMillis());
				addOrUpdateAccount(requestContext, userAccount);
			}
			
		} else {
			//支付失败
			bill.setStatus(PaymentConst.BillStatus.FAILED.getLabel());
			// A failed payment still gets payTime stamped, so payTime records when a result was
			// processed, not only when a payment succeeded.
			bill.setPayTime(System.currentTimeMillis());
			updateBill(requestContext, bill);
			idsCtx.getUIService().log((byte) 11, userName,
							new StringBuilder().append("用户[").append(
									bill.getPayer()).append("]的订单[").append(
									bill.getOrderId()).append("]通过第三方平台[").append(
									payment.getDisplayName()).append("]付款失败")
									.toString(), requestContext.getClientIP(),
							requestContext.getServerSessionId(),
							bill.getCoAppName(), false);

			logger
					.error(new StringBuilder().append("orderId[").append(
							bill.getOrderId()).append(
							"] pay fail,while paymentName[").append(
							payment.getPaymentName()).append(
							"],get responseStatus[").append(
							bill.getResponseStatus()).append(
							"],while bill[").append(bill).append(
							"],isAutoReceive[").append(isAutoReceive).append(
							"],requestContext[").append(requestContext).append(
							"].").toString());
		}
		// Runs after all three branches. Server notices only prepare mappings here, while browser
		// returns also get the redirect.
		createBillMappingWithSendResult(bill, payment, bill.getPayType(), null, null, isAutoReceive, requestContext);
	}

	/*
	 * 内部方法，找到对应订单
	 */
	private Bill findBill(String paymentType,
			RequestContext requestContext,
			Map<String, String> paymentInfo, boolean isAutoReceive,
			String orderId, String realAmount, String moneyType, String paymentOrderId)
			throws IdMException, IOException {
		// Tries the IDS orderId first, then the platform's transaction number when one was sent.
		// If both miss, it logs, answers the platform in asynchronous mode and throws. Example: an
		// unknown orderId 'X' with an empty paymentOrderId skips the second lookup and goes
		// straight to the exception.
		Bill bill = findBillByOrderId(requestContext, orderId);
		if (bill != null) {
			return bill;
		}
		
		if (StringHelper.isNotEmpty(paymentOrderId)) {
			// 通过支付平台交易号来查询
			bill = billManager.findByPaymentOrderId(paymentOrderId);
		}		
		if (bill != null) {
			return bill;
		}
		
		
		idsCtx.getUIService().log((byte) 11, "SYSTEM",
		new StringBuilder().append("订单号[").append(orderId)
		.append("]或者支付平台交易号[").append(paymentOrderId)
		.append("]的订单不存在，支付平台类型[").append(paymentType)
		.append("]通知结果失败或者是其他非法通知").toString(),
		requestContext.getClientIP(), requestContext.getServerSessionId(),
		null, false);

logger.error(new StringBuilder().append("get bill is null,while orderId[")
.append(orderId).append("],realAmount[").append(
		realAmount).append("],moneyType[").append(
		moneyType).append("],loginUserName[").append(
		requestContext.getUserName()).append("],sessionId[").append(
		requestContext.getServerSessionId()).append(
		"],isAutoReceive[").append(isAutoReceive).append(
		"],requestContext[").append(requestContext).append(
		"].").toString());
	resPaymentResult(requestContext, paymentType, isAutoReceive);
	throw new PaymentException(new StringBuilder().append(
			"不存在订单号为[").append(orderId).append("]的订单!").toString());
	}

	/*
	 * 内部方法，告知支付平台推送结果
	 */
	private void resPaymentResult(RequestContext requestContext,
			String paymentType, boolean isAutoReceive) throws IOException {
		// Only asynchronous notices get a reply body: chinabank receives 'error', alipay receives
		// 'fail', and other types get nothing written. The writer is closed in every asynchronous
		// case. Synchronous requests are left untouched.
		if (isAutoReceive) {
			// 告诉第三方支付平台推送结果
			PrintWriter out = requestContext.getRepsonseWriter();
			// 网银在线处理错误
			if ("chinabank".equals(paymentType)) {
				out.print("error");
			}
			// 支付宝平台处理错误
			if ("alipay".equals(paymentType)) {
				out.print("fail");
			}
			out.close();
			return;
		}
	}

	/*
	 * 内部方法，异步向协作应用推送支付结果
	 */
	private void sendPayResultWithAsync(String coAppName, String notifyUrl,
			Bill bill, String paymentVersion,BillMapping billMapping, RefundOrder refundOrder, RequestContext requestContext) throws IdMException {

		//找到应用对应的密钥
		CoApp coApp = idsCtx.getServiceContext().getCoAppService()
				.findCoAppByName(coAppName);
		// The application's secret key is needed for the signature, so an unknown application ends
		// the attempt after logging. The mapping is not updated then, so its retry count does not
		// grow.
		if(coApp == null){
			logger.error(new StringBuilder().append(
					"get coapp is null,bill[").append(bill)
					.append("],notifyUrl[").append(notifyUrl).append(
							"],paymentVersion[").append(paymentVersion).append(
							"].").toString());
			return ;
		}
		
		// The result code comes from the BillStatus constant whose name equals the bill's status.
		// Enum valueOf throws IllegalArgumentException for a name that is not a constant.
		String result = PaymentConst.BillStatus.valueOf(bill.getStatus()).getResult();
		String amount = String.valueOf(bill.getRealAmount());

		// Refund and deposit-back mappings report the refund order's real amount; all other
		// mappings report the bill's real amount.
		if (refundOrder != null
				&& (PaymentConst.PayType.REFUND.getName().equals(
						billMapping.getPayType())||
						PaymentConst.PayType.DEPOSITBACK.getName().equals(billMapping.getPayType()))) {
			//退款情形
			amount = String.valueOf(refundOrder.getRealAmount());
		}
		// v2.0 appends the IDS orderId and the version before the key. Any other value, the
		// default v1.0 included, uses the shorter string. Example with v1.0: coAppName 'shop',
		// coAppOrderId '42', amount '9.90', moneyType 'M', payType 'T', result 'R' and key 'K'
		// give 'shop429.90MTRK'. The field order is part of what is signed.
		String info = "";
		//新的通知协议版本，通知结果数字签名为：应用代码+应用订单号+金额+付款币种+支付类型+支付结果+IDS系统内部订单号+协议版本+CoApp密钥
		if(paymentVersion.equals("v2.0")){
			info = new StringBuilder(coAppName)
			.append(bill.getCoAppOrderId())
			.append(amount)
			.append(bill.getMoneyType())
			.append(billMapping.getPayType())
			.append(result)
			.append(bill.getOrderId())
			.append(paymentVersion)
			.append(coApp.getSecretKey()).toString();
		}else{
			info = new StringBuilder(coAppName)
			.append(bill.getCoAppOrderId())
			.append(amount)
			.append(bill.getMoneyType())
			.append(billMapping.getPayType())
			.append(result)
			.append(coApp.getSecretKey()).toString();
		}
		
		MD5Encryption md5 = new MD5Encryption();
		// The MD5 digest is upper-cased before it is sent as md5Str.
		String md5Str = md5.encrypt(info).toUpperCase();
		Map<String, String> map = new HashMap<String, String>();
		map.put("result", result);
		map.put("amount", amount);
		map.put("moneyType", bill.getMoneyType());
		map.put("mark", bill.getSummary());
		map.put("payType", billMapping.getPayType());
		map.put("coAppName", bill.getCoAppName());
		// isAutoSend '1' marks this server-to-server post, while the browser redirect in
		// sendResult sends '0'. The mark field carries the bill summary.
		map.put("isAutoSend", "1");
		map.put("orderId", bill.getOrderId());
		map.put("coAppOrderId", bill.getCoAppOrderId());
		map.put("version",paymentVersion);
		map.put("md5Str", md5Str);
		
		sendResultWithAsync(notifyUrl, billMapping, map, requestContext);

	}

	/*
	 * 内部方法，异步支付结果入口
	 */
	private void sendResultWithAsync(String notifyUrl, BillMapping billMapping,
			Map<String, String> map, RequestContext requestContext) throws IdMException {

		// Posts the map to notifyUrl through PureClient and classifies the reply. A good status
		// whose trimmed body equals the success constant marks the mapping successful and leaves
		// retried alone. A good status with the fail body is recorded as the application rejecting
		// the signature. Anything else, bad status included, records the status code and error
		// text. Both failure cases add one to retried, which the resend thread compares with
		// sys.payment_result_max_retried.
		Response responseInfo = PureClient.getHttpResponse(
				notifyUrl, map, false);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("time:").append(
					DateUtil.getCurrentDateTime()).append(",info:").append(
					",responsePost:").append(responseInfo).toString());
		}

		if(billMapping == null){
			return;
		}

		// 发送结果
		if (responseInfo.statusCodeIsFine()
				&& PaymentConst.BILL_RES_STATUS_SUCCESS
				.equals(responseInfo.getResponseBodyAsTrimStr())) {
			billMapping
					.setFailReason("");
			billMapping
					.setAppResponseStatus(PaymentConst.BILL_RES_STATUS_SUCCESS);
		} else if (responseInfo.statusCodeIsFine()
				&& PaymentConst.BILL_RES_STATUS_FAIL
						.equals(responseInfo.getResponseBodyAsTrimStr())) {
			billMapping
					.setFailReason("应用端验签失败");
			billMapping
					.setAppResponseStatus(PaymentConst.BILL_RES_STATUS_FAIL);
			// Example: a mapping at retried 9 with the default maximum of 10 moves to 10 here and
			// is no longer selected by the resend filter retried < 10.
			billMapping.setRetried(billMapping
					.getRetried() + 1);
		} else {
			billMapping
					.setFailReason(new StringBuilder("通知地址配送错误，无法发送到指定地址,").append(
					"应用端服务器返回状态码：[").append(
							responseInfo.getStatusCode())
							.append("]，应用端服务器返回错误信息：").append(
							responseInfo.getMainInfo()).toString());

			billMapping
					.setAppResponseStatus(PaymentConst.BILL_RES_STATUS_FAIL);
			billMapping.setRetried(billMapping
					.getRetried() + 1);
		}
		// The mapping is saved on every outcome, so updatedTime, the status and the reason always
		// describe the last attempt.
		billMapping.setUpdatedTime(System.currentTimeMillis());
		billManager.updateBillMapping(billMapping);
		idsCtx.getUIService().log((byte) 11, "SYSTEM",
				new StringBuilder().append("IDS服务器向应用[").append(
				billMapping.getCoAppName()).append(
				"]推送订单[").append(
				billMapping.getOrderId()).append("]").append(
				PaymentConst.PayType.valueOf(billMapping.getPayType()).getDescription()).append(
				"结果[").append(
				PaymentConst.BILL_RES_STATUS_SUCCESS
				.equals(billMapping.getAppResponseStatus()) ? "成功]" : new StringBuilder()
								.append("失败，原因[").append(
								billMapping.getFailReason()).append("].")
								.toString()).toString(),
				requestContext.getClientIP(), requestContext.getServerSessionId(), null,
				PaymentConst.BILL_RES_STATUS_SUCCESS
				.equals(billMapping.getAppResponseStatus()));
	}

	/*
	 * 内部方法，协作应用推送支付结果
	 */
	private void sendResult(RequestContext requestContext, Bill bill,
			String paymentResultUrl, String version) throws IOException, IdMException {

		// 判断一下是否需要将支付结果发送到应用端
		if (StringHelper.isEmpty(paymentResultUrl)) {
			// An empty return URL is an error on this synchronous path. After the debug line a
			// PaymentException is thrown, so no redirect happens.
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder()
						.append("get orderId[").append(bill.getOrderId())
						.append("],but not have payment result url ,so return.")
						.toString());
			}
			throw new PaymentException("返回商场支付结果URL为空!");
		}
		
		// The application's secret key signs the redirect query, so an unknown application aborts
		// with an exception instead of redirecting without a signature.
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findCoAppByName(bill.getCoAppName());
		
		if(coApp ==null){
			logger.error(new StringBuilder().append(
					"get coapp is null,bill[").append(bill).append(
							"],paymentResultUrl[").append(paymentResultUrl)
							.append("],requestContext[").append(requestContext).append("]").toString());
			throw new PaymentException(new StringBuilder().append("该协作应用[")
					.append(bill.getCoAppName()).append("]不存在!")
					.toString());
		}
		
		//处理结果001:交易成功  002:交易失败
		String result = "002";
		// Only FINISHED maps to 001. Every other status, refunds and cancellations included, is
		// reported as 002 here, whereas the asynchronous notice asks BillStatus for its code.
		if (PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus())) {
			result = "001";
		}
		
		String info = "";
		//新的通知协议版本，不考虑退款情形，支付结果数字签名为：应用代码+应用订单号+实际付款金额+付款币种+支付类型+支付结果+IDS系统内部订单号+协议版本+CoApp密钥
		if(version.equals("v2.0")){
			// Signs the bill's real amount and the bill's own payType, using the same field order
			// and v2.0 extension as the asynchronous notice.
			info = new StringBuilder(bill.getCoAppName())
			.append(bill.getCoAppOrderId())
			.append(String.valueOf(bill.getRealAmount()))
			.append(bill.getMoneyType())
			.append(bill.getPayType())
			.append(result)
			.append(bill.getOrderId())
			.append(version)
			.append(coApp.getSecretKey()).toString();
		}else{
			info = new StringBuilder(bill.getCoAppName())
			.append(bill.getCoAppOrderId())
			.append(String.valueOf(bill.getRealAmount()))
			.append(bill.getMoneyType())
			.append(bill.getPayType())
			.append(result)
			.append(coApp.getSecretKey()).toString();
		}
		
		MD5Encryption md5 = new MD5Encryption();
		
		String md5Str = md5.encrypt(info).toUpperCase();
		
		/*
		 * 回调地址后面是否需要添加参数?标志
		 */
		String concat = "?";
		
		// Example: '/r' becomes '/r?coAppOrderId=…', while '/r?x=1' becomes
		// '/r?x=1&coAppOrderId=…'.
		if(paymentResultUrl.contains("?"))
			concat = "&";			
		
		// version is appended for every protocol version, although the v1.0 signature does not
		// cover it.
		paymentResultUrl = new StringBuilder(paymentResultUrl)
			.append(concat)
			.append("coAppOrderId=").append(bill.getCoAppOrderId())
			.append("&result=").append(result)
			.append("&amount=").append(bill.getRealAmount())
			.append("&moneyType=").append(bill.getMoneyType())
			.append("&mark=").append(bill.getSummary())
			.append("&coAppName=").append(bill.getCoAppName())
			.append("&payType=").append(bill.getPayType())
			.append("&isAutoSend=0&md5Str=").append(md5Str)
			.append("&orderId=").append(bill.getOrderId())
			.append("&version=").append(version).toString();
		
		// The full redirect URL, md5Str included, is written to the operation log before the
		// redirect.
		idsCtx.getUIService().log((byte) 11, "SYSTEM",
						new StringBuilder().append("用户支付完成订单[").append(
										bill.getOrderId())
										.append("]后跳转到应用[").append(
												bill.getCoAppName())
										.append("]返回地址[").append(
												paymentResultUrl).append("]")
										.toString(),
										requestContext.getClientIP(),
										requestContext.getServerSessionId(),
										null, true);
		// 重定向
		requestContext.sendRedirect(paymentResultUrl);
 	}

	/*
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#findBill(com.calbedor.idm.util.RequestContext, java.lang.String, java.lang.String)
	 */
	public Bill findBill(RequestContext requestContext,
			String coAppOrderId, String coAppName)
			throws IdMException {
	
		// Looks up a bill by the application's own order number within that application's name.
		// refund uses this when no IDS orderId is given.
		return billManager.find(coAppOrderId,coAppName); 
	}


	public String getConsoleName() {
		// Returns the runtime class's simple name, which is 'PaymentService' for this class
		// itself.
		return this.getClass().getSimpleName();
	}

	// 主动发送订单支付结果到商场线程
	private class BillInfoSendThread implements Runnable {

		/**
		 * Loops until stop sets billInfoSendThreadDone. Each pass resends pending mappings and
		 * then sleeps sys.payment_result_send_inter minutes; the default of 2 gives 2*60*1000 =
		 * 120000 ms. The interval is read again on every pass, so a config change applies from the
		 * next sleep. An interrupt only cuts the sleep short, and the flag alone decides whether
		 * the loop ends.
		 */
		public void run() {
			while (!PaymentService.this.billInfoSendThreadDone) {
				// 查询出订单明细表中所有没有发送成功的结果，并且重复发送次数少于最大值，主动重复发送
				this.sendPayResultToCoApp();
				try {
					int sendInter = PaymentService.this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
									"sys.payment_result_send_inter",
									2);
					// 单位为分钟
					Thread.sleep(sendInter*60*1000L);
				} catch (InterruptedException e) {
					logger.error("run error while send pay result from db: ",
							e);
				}
			}
		}

		/**
		 * 将没有发送成功的结果推送给应用
		 */
		private void sendPayResultToCoApp() {

			// Counts the candidate mappings first, then works through them page by page. A
			// candidate has retried below sys.payment_result_max_retried (default 10) and
			// appResponseStatus between the FAIL and READY constants. Mappings freshly created as
			// READY and mappings that failed are both picked up.
			int itemTotal = 0;
			int pageTotal = 0;

			int maxRetried = PaymentService.this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
									"sys.payment_result_max_retried",
									10);

			try {
				// 1000条订单为一页
				SearchFilter sf = SearchFilter.newSearchFilter(0, 1000);
				sf.addCondition("<","retried",maxRetried);
				sf.addBetweenCondition("appResponseStatus", PaymentConst.BILL_RES_STATUS_FAIL,PaymentConst.BILL_RES_STATUS_READY);

				// 获得订单的明细将要返回的订单的个数
				itemTotal = PaymentService.this.billManager.totalBillMapping(sf);

				// 页面数
				pageTotal = itemTotal / 1000
						+ (itemTotal % 1000 == 0 ? 0 : 1);
				
				// pageTotal is the ceiling of itemTotal/1000: 2500 items give 2 + 1 = 3 pages, and
				// 2000 give exactly 2.
				if(logger.isDebugEnabled()){
					logger.debug(new StringBuilder().append(
							"sendPayResultToCoApp get itemTotal[").append(
							itemTotal).append("],pageTotal[")
							.append(pageTotal).append("].").toString());
				}

			} catch (IdMException e) {
				// A failed count leaves itemTotal at 0, so the pass ends without sending and the
				// next pass tries again.
				logger.error("pagedList get bills error,", e);
			}

			if (itemTotal <= 0)
				return;

			// Each page is handled on its own. An IdMException on one page is logged and the loop
			// moves on, and the page index i is passed as pagedBillstoCoApp's startPos.
			for (int i = 0; i < pageTotal; i++) {
				try {
					// 分页发送
					pagedBillstoCoApp(i, 1000, maxRetried);
				} catch (IdMException e) {
					logger.error("paged get bills to coapp occur error,", e);
				}
			}
		}

		/*
		 * 分页送某段订单返回结果到协作应用
		 */
		private void pagedBillstoCoApp(int startPos, int maxSize, int maxRetried)
				throws IdMException {
			// 将没有返回结果的订单明细表进行分页查询
			SearchFilter sf = SearchFilter.newSearchFilter(startPos, maxSize);
			// Applies the same filter as the count, so each page holds the same kind of mapping.
			// Each mapping whose bill is eligible is then resent to its application.
			sf.addCondition("<", "retried", maxRetried);
			sf.addBetweenCondition("appResponseStatus", PaymentConst.BILL_RES_STATUS_FAIL,PaymentConst.BILL_RES_STATUS_READY);
			PagedList billMappings = PaymentService.this.billManager
					.pagedBillMappings(sf);
			// A null list, or one whose item total is 0, ends the page without sending anything.
			if (billMappings == null)
				return;

			if (billMappings.getItemTotal() <= 0)
				return;

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append(
						"sendPayResultToCoApp get startPos[").append(startPos)
						.append("],maxSize[").append(maxSize).append(
								"],maxRetried[").append(maxRetried).append(
								"],billMappings.getItemTotal[").append(
								billMappings.getItemTotal()).append("].")
						.toString());
			}
			
			// No incoming request drives this thread, so lookups and logs use
			// RequestContext.getLocalRequestContext.
			RequestContext requestContext = RequestContext.getLocalRequestContext();
			
			List listBillMappings = billMappings.getItems();
			for (int i = 0; i < listBillMappings.size(); i++) {
				BillMapping billMapping = (BillMapping) listBillMappings
						.get(i);
				Bill bill = findBillByOrderId(requestContext,billMapping
						.getOrderId());


				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder().append(
							"sendPayResultToCoApp get billMapping[").append(
							billMapping).append("],bill[").append(bill)
							.append("],maxRetried[").append(maxRetried).append(
									"],billMappings numb[")
							.append(i).append("].").toString());
				}

				// Mappings whose bill is missing, UNCOMMITTED or REFUNDPROCESSING are skipped
				// without touching retried, so they stay candidates on later passes.
				if (bill != null
						&& !bill.getStatus().equals(PaymentConst.BillStatus.UNCOMMITTED.getLabel()) && !bill.getStatus().equals(PaymentConst.BillStatus.REFUNDPROCESSING.getLabel())) {

					// 查找支付平台,用于通知结果的依据
					Payment payment = null;
					RefundOrder refundOrder = null;
					// A refund order is loaded only for refund outcomes, so that
					// sendPayResultWithAsync can report its real amount for REFUND and DEPOSITBACK
					// mappings.
					if(bill.getStatus().equals(PaymentConst.BillStatus.REFUNDSUCCESS.getLabel()) || bill.getStatus().equals(PaymentConst.BillStatus.REFUNDFAILED.getLabel())){
						refundOrder = refundManager.findByOrderId(bill.getOrderId());
					}
					// A bill without paymentId falls back to the first payment configured for its
					// application or for allCoApps. That lookup throws when none exists, and the
					// exception leaves pagedBillstoCoApp, so the rest of the page is skipped.
					if (StringHelper.isEmpty(bill.getPaymentId())) {
						payment = findPaymentByBill(requestContext, bill);
					}else{
						payment = findPaymentById(requestContext, Integer.valueOf(bill.getPaymentId()));
					}
					if(payment != null){
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder().append(
								"sendPayResultToCoApp get billMapping[").append(
								billMapping).append("],bill[").append(bill).append(
							"],payment[").append(payment)
							.append("],refundOrder[")
							.append(refundOrder)
							.append("]").append(
							"billMappings numb[")
							.append(i).append("].").toString());
					}
						// Passing the existing mapping with async true takes the resend branch of
						// createBillMappingWithSendResult, which posts only to that mapping's
						// application.
						createBillMappingWithSendResult(bill, payment,
								billMapping.getPayType(), refundOrder, billMapping, true, requestContext);
					}
				}
			}
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#addOrUpdateAccount(com.calbedor.idm.util.RequestContext, com.calbedor.idm.data.bo.UserAccount)
	 */
	public void addOrUpdateAccount(RequestContext requestContext,
			UserAccount userAccount) throws IdMException {
		accountManager.addOrUpdate(userAccount);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#findAccount(com.calbedor.idm.util.RequestContext, java.lang.String, java.lang.String)
	 */
	public UserAccount findAccount(RequestContext requestContext, String userName,
			String moneyType) throws IdMException {
		// Matches user name and currency exactly and returns the first hit, or null when the list
		// is null or empty. Callers treat null as meaning there is no account yet.
		SearchFilter searchFilter = new SearchFilter();
		searchFilter.addEqCondition("userName", userName);
		searchFilter.addEqCondition("moneyType", moneyType);
		PagedList pl = pagedListAccounts(requestContext, searchFilter);
		if (pl != null && pl.getItemTotal() > 0) {
			List userAccountList = pl.getItems();
			return (UserAccount) userAccountList.get(0);
		}
		return null;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#pagedListAccounts(com.calbedor.idm.util.RequestContext, com.calbedor.idm.data.service.SearchFilter)
	 */
	public PagedList pagedListAccounts(RequestContext requestContext,
			SearchFilter searchFilter) throws IdMException {
		return accountManager.pagedListAccount(searchFilter);
	}
	
	/**
	 *  使用账户余额购买直接完成支付，修改账单状态。
	 */
	public void paymentWithUserAccount(RequestContext requestContext, String orderId)throws IdMException{
		// Pays a bill from the current user's balance in the bill's currency. The balance must be
		// at least the bill amount: with balance 100 and amount 100, bigger is false, so the
		// payment goes through and leaves 0, while an amount of 100.01 is rejected. The account is
		// saved before the bill becomes FINISHED, with realAmount set to amount and the current
		// user recorded as payer.
		Bill bill = findBillByOrderId(requestContext, orderId);
		if(bill == null ){
			throw new IdMException(new StringBuilder().append("订单号[")
					.append(orderId).append("]的订单信息为空!").toString());
		}
		if (PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus())) {
			throw new IdMException(new StringBuilder().append("订单号[")
					.append(orderId).append("]的订单已完成支付!").toString());
		}
		UserAccount userAccount = findAccount(requestContext, requestContext.getUserName(), bill.getMoneyType());
		
		if(userAccount == null || BigDecimalUtil.bigger(bill.getAmount(), userAccount.getAmount())){
			throw new IdMException("用户账户余额不足!");
		}
		//更新用户账户余额
		userAccount.setAmount(BigDecimalUtil.minus(userAccount.getAmount(),bill.getAmount()));
		userAccount.setUpdatedTime(System.currentTimeMillis());
		addOrUpdateAccount(requestContext, userAccount);
		
		//标示已完成支付
		bill.setStatus(PaymentConst.BillStatus.FINISHED.getLabel());
		bill.setRealAmount(bill.getAmount());
		bill.setPayer(requestContext.getUserName());
		bill.setPayTime(System.currentTimeMillis());
		updateBill(requestContext, bill);
		
		idsCtx.getUIService().log((byte) 11, requestContext
				.getUserName(), new StringBuilder().append("订单号为[").append(
				bill.getOrderId()).append("]的订单直接通过账户金额付款[").append(bill.getRealAmount()).append(bill.getMoneyType()).append("]成功")
				.append("，账户余额[").append(userAccount.getAmount()).append(userAccount.getMoneyType()).append("]")
				.toString(), requestContext.getClientIP(),
				requestContext.getServerSessionId(), bill.getCoAppName(), true);
		// The payment is chosen from the bill's application rather than its paymentId, and
		// findPaymentByBill throws when the application has none. async false then prepares
		// mappings and redirects the browser to the return URL.
		Payment payment = findPaymentByBill(requestContext, bill);
		
		createBillMappingWithSendResult(bill, payment, bill.getPayType(), null, null, false, requestContext);
	}



	private Payment findPaymentByBill(
			RequestContext requestContext, Bill bill)
			throws IdMException {
		// Accepts payments bound to the bill's application or to the shared name allCoApps, reads
		// at most 100 of them and returns the first. Which one comes first is up to the manager's
		// ordering. No match throws PaymentException instead of returning null.
		String[]coAppNames={"allCoApps",bill.getCoAppName()};
		SearchFilter searchFilter = SearchFilter.newSearchFilter(0,100);
		searchFilter.addCondition("in","coAppName",coAppNames);
		PagedList payments = pagedListPayments(requestContext, searchFilter);
		if (payments != null && payments.getItemTotal() > 0) {
			List paymentsList = payments.getItems();
			// 发送支付平台的返回地址
			Payment payment = (Payment) paymentsList.get(0);
			return payment;
		}else{
			throw new PaymentException("该应用没有支付平台返回地址!");
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#cancelBill(com.calbedor.idm.util.RequestContext, java.lang.String)
	 */
	public void cancelBill(RequestContext requestContext, String orderId) throws IdMException {
		
		
		// Only three cases are refused, each with its own code: an empty orderId (7001), a missing
		// bill (-14) and a FINISHED bill (7012). Any other status, the FAILED and refund states
		// included, is set to CANCELED and saved.
		if (StringHelper.isEmpty(orderId)) {
			throw new PaymentException(7001,"订单号不允许为空!");
		}
		
		Bill bill = findBillByOrderId(requestContext, orderId);
		if(bill == null){
			logger.error(new StringBuilder()
				.append("the bill[").append(orderId)
				.append("]is not exsit!")
				.toString());
			throw new PaymentException(-14, new StringBuilder().append("订单[")
					.append(orderId).append("]不存在 ！").toString());
		}
				
		if (PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus())) {
			logger.error(new StringBuilder()
				.append("the bill[").append(orderId)
				.append("] has finished, not allow cancel order!").toString());
			throw new PaymentException(7012,new StringBuilder().append("订单[")
					.append(orderId).append("]已完成支付，不允许取消，请走退款流程！").toString());
		}
		
		
		
		//订单状态设置为取消
		bill.setStatus(PaymentConst.BillStatus.CANCELED.getLabel());
		updateBill(requestContext, bill);
		
	}
	
	
	/**
	 * 发起退款
	 * @param requestContext
	 * @param orderId
	 * @param coAppOrderId
	 * @param coAppName
	 * @param amount
	 * @param moneyType
	 * @param reason
	 * @param buyer
	 * @param seller
	 * @param returnedGoods
	 * @throws IdMException
	 */
	public void refund(RequestContext requestContext, String orderId, String coAppOrderId, String coAppName,
			String amount, String moneyType,String reason, String buyer, String seller, boolean returnedGoods) throws IdMException {
		//判断订单是否存在，分两种方式来找订单
		Bill bill = null;
		// Finds the bill by IDS orderId when one is given, otherwise by coAppOrderId within
		// coAppName through the service context's payment service. orderId wins when both are
		// present, and with neither the call fails with -6. Currency, amount, buyer, seller and
		// status checks follow, all before any record is written.
		if (StringHelper.isNotEmpty(orderId)) {
			bill = findBillByOrderId(requestContext, orderId);
			if(bill == null){
				logger.error(new StringBuilder()
					.append("the bill orderId [").append(orderId)
					.append("] is not exsit,while coAppOrderId[").append(coAppOrderId)
					.append("],coAppName[").append(coAppName).append("],amount[")
					.append(amount).append("],moneyType[").append(moneyType).append("],reason[")
					.append(reason).append("]!").toString());
				throw new PaymentException(-14, new StringBuilder().append("订单号[")
						.append(orderId).append("]不存在 ！").toString());
			}
		}else if (StringHelper.isNotEmpty(coAppOrderId)) {
			bill = idsCtx.getServiceContext().getPaymentService().findBill(requestContext, coAppOrderId, coAppName);
			if(bill == null){
				logger.error(new StringBuilder()
					.append("the bill coAppOrderId[").append(coAppOrderId)
					.append("],coAppName[").append(coAppName)
					.append("]is not exsit,while orderId [").append(orderId).
					append("],amount[").
					append(amount).append("],moneyType[").append(moneyType).append("],reason[")
					.append(reason).append("]!!")
					.toString());
				throw new PaymentException(-14,
						new StringBuilder().append("应用订单号[")
						.append(coAppOrderId).append("]不存在 ！").toString());
			}
		}else {
			logger.error(new StringBuilder()
					.append("the bill coAppOrderId  is null,and orderId [").append(orderId)
					.append("] is null,while amount[")
					.append(amount).append("],moneyType[").append(moneyType)
					.append("],reason[")
					.append(reason).append("]!!").toString());
					throw new PaymentException(-6, "应用订单号或者订单号必填其一 ！");
		}
		
		//按照订单中的币种进行退款
		if(!bill.getMoneyType().equals(moneyType)){
			logger.error(new StringBuilder()
				.append("the bill is not finished,while coAppOrderId[").append(coAppOrderId)
				.append("],and orderId [").append(orderId)
				.append("],coAppName[").append(coAppName).append("]amount[")
				.append(amount).append("],moneyType[").append(moneyType)
				.append("],reason[")
				.append(reason).append("]!!").toString());
			throw new PaymentException(-6,"退款币种与订单币种不匹配！");
		}
		
		//按照订单中的金额退款
		boolean isReasonableAmount = BigDecimalUtil.bigger(bill.getAmount(), BigDecimalUtil.parse(amount));
		
		// The requested amount may not exceed the bill's amount. Example: for a bill of 50, a
		// request of 30 passes through bigger, a request of 50 passes through equals, and 60 fails
		// both and throws -6.
		if(bill.getAmount().equals(BigDecimalUtil.parse(amount))){
			isReasonableAmount = true;
		}
		
		if(!isReasonableAmount){
			logger.error(new StringBuilder()
				.append("moneytype of the bill is not match,while coAppOrderId[").append(coAppOrderId)
				.append("],and orderId [").append(orderId)
				.append("],coAppName[").append(coAppName).append("]amount[")
				.append(amount).append("],moneyType[").append(moneyType)
				.append("],reason[")
				.append(reason).append("]!!").toString());
			throw new PaymentException(-6,"退款金额不能大于付款金额！");
		}
		
		
		//退款申请人与订单支付人保持一致
		if(!bill.getPayer().equals(buyer)){
			logger.error(new StringBuilder()
				.append(" buyer[").append(buyer)
				.append("] is not match payer[").append(bill.getPayer())
				.append("] of the bill ,while coAppOrderId[").append(coAppOrderId)
				.append("],and orderId [").append(orderId)
				.append("],coAppName[").append(coAppName).append("]amount[")
				.append(amount).append("],moneyType[").append(moneyType)
				.append("],reason[")
				.append(reason).append("]!!").toString());
			throw new PaymentException(-6,"退款申请人与订单付款人不一致！");
		}
		
		//判断卖家是否存在
		if(StringHelper.isEmpty(seller)){
			logger.error(new StringBuilder()
				.append(" seller is null ,while buyer[").append(buyer)
				.append("],coAppOrderId[").append(coAppOrderId)
				.append("],and orderId [").append(orderId)
				.append("],coAppName[").append(coAppName).append("]amount[")
				.append(amount).append("],moneyType[").append(moneyType)
				.append("],reason[")
				.append(reason).append("]!!").toString());
			throw new PaymentException(-6,"退款操作者（卖家）不允许为空！");
		}
		// An empty seller was refused just above; a seller name with no matching user gives -14.
		User userAsSeller = idsCtx.getServiceContext().getUserService().findByName(seller, "");
		if(userAsSeller == null){
			logger.error(new StringBuilder()
				.append(" userAsSeller[").append(seller)
				.append("] is not exist ,while buyer[").append(buyer)
				.append("],coAppOrderId[").append(coAppOrderId)
				.append("],and orderId [").append(orderId)
				.append("],coAppName[").append(coAppName).append("]amount[")
				.append(amount).append("],moneyType[").append(moneyType)
				.append("],reason[")
				.append(reason).append("]!!").toString());
			throw new PaymentException(-14,"退款操作者（卖家）不存在！");
		}
		
		
		
		//判断是否退款
		if (PaymentConst.BillStatus.REFUNDSUCCESS.getLabel().equals(bill.getStatus())) {
			logger.warn(new StringBuilder()
			.append("the bill has refund success,while coAppOrderId[").append(coAppOrderId)
			.append("],and orderId [").append(orderId)
			.append("],coAppName[").append(coAppName).append("]amount[")
			.append(amount).append("],moneyType[").append(moneyType)
			.append("],reason[")
			.append(reason).append("]!!").toString());
			throw new PaymentException(7010,"已经完成退款,不能重复退款！");
		}
		
		//判断是否正在退款中
		if (PaymentConst.BillStatus.REFUNDPROCESSING.getLabel().equals(bill.getStatus())) {
			logger.warn(new StringBuilder()
			.append("the bill has refund success,while coAppOrderId[").append(coAppOrderId)
			.append("],and orderId [").append(orderId)
			.append("],coAppName[").append(coAppName).append("]amount[")
			.append(amount).append("],moneyType[").append(moneyType)
			.append("],reason[")
			.append(reason).append("]!!").toString());
			throw new PaymentException(7010,"已在退款处理中，请耐心等待！");
		}
		
		// Status gate: REFUNDSUCCESS and REFUNDPROCESSING were refused above with 7010, and only
		// FINISHED or REFUNDFAILED pass the check below. A failed refund can therefore be tried
		// again, but a running or completed one cannot.
		RefundOrder refundOrder = findRefundOrderByOrderId(requestContext, bill.getOrderId());
		//判断订单是否完成支付或者退款失败,准许进行退款操作
		if (!PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus()) && !PaymentConst.BillStatus.REFUNDFAILED.getLabel().equals(bill.getStatus())){
			logger.error(new StringBuilder()
				.append("the bill[").append(bill.getOrderId())
				.append("] hasn't finished, not allow refund order!")
				.toString());
			throw new PaymentException(7011,"订单状态不允许退款！");
		}
		// An earlier refund order for the same bill is reused, so a retry after REFUNDFAILED
		// overwrites its reason, parties, amount and currency instead of adding a second row.
		if (refundOrder == null) {
			refundOrder = new RefundOrder();
			refundOrder.setOrderId(bill.getOrderId());
			refundOrder.setCreatedTime(System.currentTimeMillis());
		}
		
		refundOrder.setReason(reason);
		refundOrder.setBuyer(buyer);
		refundOrder.setSeller(seller);
		refundOrder.setAmount(BigDecimalUtil.parse(amount));
		refundOrder.setMoneytype(moneyType);
		refundOrder.setReturnedGoods(returnedGoods);
		
		// A new order, whose id is 0 or less, is inserted first. Every order is then updated with
		// a non-null batch number and the current time, and an empty batch number is stored as an
		// empty string.
		if (refundOrder.getId() <= 0) {
			refundManager.addNew(refundOrder);
		}
		
		// 没有批次号，则设置为空串
		if (StringHelper.isEmpty(refundOrder.getBatchNo())) {
			refundOrder.setBatchNo("");
		}
		
		refundOrder.setUpdatedTime(System.currentTimeMillis());
		
		refundManager.update(refundOrder);
		
		
		//修改订单状态为退款中，推送支付平台请求退款
		
		//发送支付平台的返回地址
		Payment payment = findPaymentById(requestContext, NumberUtil.parseInt(bill.getPaymentId()));
			
		if (payment == null) {
			logger.error(new StringBuilder().append(
					"the payment [").append(bill.getPaymentId())
					.append("] is not exsit,while bill[").append(bill)
					.append("]!").toString());
			throw new IdMException(-14, new StringBuilder().append("支付平台[")
					.append(bill.getPaymentId()).append("]不存在 ！").toString());
		}
		
		String responsePost = "";
		
		try {
			// The handler held by the payment builds the request parameters. Any exception while
			// building or sending becomes PaymentException 1000 with the original message, leaving
			// the refund order saved and the bill status unchanged.
			Map<String, String> refundInfo = payment.getPaymentHandler().buildRefundInfo(requestContext, refundOrder, payment, bill);
			
			Response responseInfo = PureClient.getHttpResponse(payment.getPaymentUrl(), refundInfo, false);
			//ssl握手失败时，改用另一种方式重新请求
			if (responseInfo.isFail() && (responseInfo.getError() instanceof SSLHandshakeException)) {
				// Only an SSL handshake failure triggers this second request with true as the
				// third argument. Other failures go on and are judged by their body.
				responseInfo = PureClient.getHttpResponse(payment.getPaymentUrl(),
						refundInfo, true);
			}
		
			responsePost = responseInfo.getResponseBodyAsTrimStr();
				
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("time:").append(DateUtil.getCurrentDateTime()).append(",refund responsePost info:").append(responseInfo).toString());
			}
		} catch (Exception e) {
			logger.error("get build refundInfo error,while refundOrder[" + refundOrder + "],payment[" + payment +"],bill[" + bill + "]", e);
			throw new PaymentException(1000, e.getMessage());
		}
		//校验退款响应结果
		boolean isSuccess = payment.getPaymentHandler().refundResponseResult(requestContext, refundOrder, bill, payment, responsePost);
		
		// refundResponseResult judges the platform's trimmed reply. Success only means the
		// platform accepted the request: the bill becomes REFUNDPROCESSING, and the final
		// REFUNDSUCCESS or REFUNDFAILED comes later through a batchNo notice handled by
		// processRefundResult.
		bill.setUpdatedTime(System.currentTimeMillis());
		
		if(isSuccess){
			//支付平台已经成功处理退款请求，设置状态为“退款中”
			bill.setStatus(PaymentConst.BillStatus.REFUNDPROCESSING.getLabel());
			
			billManager.update(bill);
			//退款请求成功
			idsCtx.getUIService().log((byte) 11, requestContext
							.getUserName(), new StringBuilder().append(
							"订单[").append(refundOrder.getOrderId()).append("]向支付平台[")
							.append(payment.getDisplayName()).append("]发起退款操作成功").append("，退款批次号[").append(refundOrder.getBatchNo()).append("]")
							.append("申请退款金额[")
							.append(refundOrder.getAmount())
							.append(refundOrder.getMoneytype()).append("]")
							.toString(), requestContext.getClientIP(),
							requestContext.getServerSessionId(), bill
									.getCoAppName(), true);
		}else{
			//退款请求未成功，记录原因
			
			bill.setStatus(PaymentConst.BillStatus.REFUNDFAILED.getLabel());
			// On rejection both records are saved and the caller gets -4 with the refund order's
			// failure reason. The bill is left in REFUNDFAILED, which the status gate above lets
			// through for another attempt.
			billManager.update(bill);
			refundManager.update(refundOrder);
			idsCtx.getUIService().log((byte) 11, requestContext
							.getUserName(), new StringBuilder().append(
							"订单[").append(refundOrder.getOrderId()).append("]向支付平台[")
							.append(payment.getDisplayName()).append("]发起退款操作失败").append("，退款批次号[").append(refundOrder.getBatchNo()).append("]")
							.append("申请退款金额[")
							.append(refundOrder.getAmount())
							.append(refundOrder.getMoneytype()).append("]")
							.append("，失败原因[").append(refundOrder.getFailReason()).append("]")
							.toString(), requestContext.getClientIP(), requestContext
									.getServerSessionId(), bill
									.getCoAppName(), false);
			
			throw new PaymentException(-4, new StringBuilder().append(
					"退款操作失败,原因:[")
					.append(refundOrder.getFailReason()).append("]！").toString());		
		}
	}
	
	
	/* 
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.payment.IPaymentService#findRefundOrderByOrderId(com.calbedor.idm.util.RequestContext, java.lang.String)
	 */
	public RefundOrder findRefundOrderByOrderId(RequestContext requestContext,
			String orderId) throws IdMException {
		// refund also uses this to reuse an existing refund order for the bill.
		return refundManager.findByOrderId(orderId);
	}
	

	//async为false时同步返回，为true时异步通知
	private void createBillMappingWithSendResult(Bill bill, Payment payment,
			String payType, RefundOrder refundOrder, BillMapping refBillMapping, boolean async,
			RequestContext requestContext) throws IdMException {
		
		// Chooses the notify list: refund and deposit-back results use the payment's refund URL
		// list, and all other results use the normal notify list. Each ';'-separated entry has the
		// form application#url. Example: 'shop#/n;mall#/m' gives two entries, 'shop' posted to
		// '/n' and 'mall' to '/m'. An entry without '#' is skipped.
		String notifyUrlAsStr = payment.getCoAppNotifyUrl();
		
		if(PaymentConst.PayType.REFUND.getName().equals(payType) 
				||PaymentConst.PayType.DEPOSITBACK.getName().equals(payType)){
			notifyUrlAsStr = payment.getCoAppRefundUrl();
		}
		String[]coAppNotifyUrls = StringHelper.split(notifyUrlAsStr, ";");

		// With no entries the method returns at once, which also skips the synchronous redirect
		// below.
		if (coAppNotifyUrls==null||coAppNotifyUrls.length<=0) {
			/*
			 * 通知地址为空，则不做任何通知
			 */
			return;
		}
		
		// The protocol version comes from sys.payment_interface_version, default v1.0, and decides
		// whether signatures include orderId and version.
		String paymentVersion = idsCtx.getGlobalConfigMgr().getConfigValue(
				"sys.payment_interface_version",
				"v1.0");
		
		BillMapping billMapping = refBillMapping;
		
		// Resend branch, used by the background thread. Only the entry whose application matches
		// the mapping is posted. The method returns here whether or not an entry matched, so this
		// path never creates mappings.
		if (billMapping != null && async) {
			
			// 异步通知，并且billMapping非空核对notifyUrlAsStr对应在billMapping中是否存在
			for (int i = 0; i < coAppNotifyUrls.length; i++) {
				String []coAppNotify = StringHelper.split(coAppNotifyUrls[i], "#");
				
				if(coAppNotify == null || coAppNotify.length <= 1){
					continue;
				}
				
				String coAppName = coAppNotify[0];			
				if(billMapping.getCoAppName().equals(coAppName)){
					//已经找到通知地址
					String notifyUrl = coAppNotify[1];
					//最新支付协议的通知格式
					sendPayResultWithAsync(coAppName, notifyUrl, bill, paymentVersion, billMapping, refundOrder, requestContext);
					break;
				}	
			}			
			logger.warn(new StringBuilder().append(
					"billMapping not find match coapp,while billMapping[").append(
							billMapping).append("],notifyUrlAsStr[").append(
							notifyUrlAsStr).append("].").toString());
			return;
		}
		
		// First-result branch: for each listed application, a mapping keyed by application,
		// orderId and payType is found or created with status READY. Nothing is posted here; the
		// resend thread later picks up READY mappings. A repeat call finds the existing mapping
		// and leaves it unchanged.
		for (int i = 0; i < coAppNotifyUrls.length; i++) {
			String []coAppNotify = StringHelper.split(coAppNotifyUrls[i], "#");
			
			if(coAppNotify == null || coAppNotify.length <= 1){
				continue;
			}
			
			String coAppName = coAppNotify[0];

			//推送失败的应用
			billMapping = billManager.find(coAppName,
					bill.getOrderId(),payType);
			
			if (billMapping == null) {
				/*
				 * 新增订单和协作应用间的结果信息
				 */

				billMapping = new BillMapping();
				billMapping.setCoAppName(coAppName);
				billMapping.setOrderId(bill.getOrderId());
				billMapping.setPayType(payType);
				billMapping
						.setAppResponseStatus(PaymentConst.BILL_RES_STATUS_READY);
				billMapping.setCreatedTime(System.currentTimeMillis());

				billManager.addBillMapping(billMapping);
			}
		}
		
		// 同步结果给商场
		if (async) {
			// Asynchronous callers stop here, and only synchronous ones go on to the browser
			// redirect.
			return;
		}

		// An IOException from the redirect is logged against the payer and rethrown as
		// PaymentException. Other exceptions from sendResult, such as the one for an empty return
		// URL, pass through unchanged.
		try {
			//同步返回到指定地址
			sendResult(requestContext, bill, payment.getCoAppReturnUrl(), paymentVersion);
		} catch (IOException e) {

			idsCtx.getUIService().log((byte) 11, bill
							.getPayer(), new StringBuilder()
							.append("用户[").append(bill.getPayer()).append("]的订单[")
							.append(bill.getOrderId()).append(
									"]跳转回应用支付结果成功地址[").append(
									payment.getCoAppReturnUrl())
							.append("]出错，错误信息[").append(e.getMessage()).append(
									"]").toString(),
							requestContext.getClientIP(), requestContext
									.getServerSessionId(), bill
									.getCoAppName(), false);

			throw new PaymentException("send pay result error!", e);
		}
		
	}

	public PagedList pagedListBillMappings(
			RequestContext requestContext, SearchFilter searchFilter)
			throws IdMException {
		// Lists mappings with the caller's filter through the same manager query the resend thread
		// uses for its pages.
		return billManager.pagedBillMappings(searchFilter);
	}

}
