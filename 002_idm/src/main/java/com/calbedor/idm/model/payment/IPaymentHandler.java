package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import java.io.IOException;
import java.util.Map;

/**
 * Plug-in for one third-party payment platform, with a lifecycle (start/stop), building of payment
 * requests, checking of results, replies, and refunds.
 */
public interface IPaymentHandler {

	/**
	 * 当支付平台启动时，会调用此方法来启动支付平台，例如开启证书的连接、对接人员信息等等
	 * @param context
	 */
	public void start(IDSContext context) ;

	/**
	 * 当支付平台停止时，会调用此方法来关闭支付平台，例如关闭数据库连接、证书连接、对接人员信息等等
	 */
	public void stop();

	/**
	 * 根据订单、支付信息、请求参数的封装，再利用request请求第三方的参数封装成信息用来请求第三方
	 * @param context
	 * @param bill
	 * @param payment
	 * @return 返回所要提交的参数，键为参数名，值为参数值
	 */
	public abstract Map<String, String> buildPayBillInfo(RequestContext context, Bill bill, Payment payment)
			throws IdMException;

	/**
	 * 判断支付是否成功,如果支付成功则操作成功状态
	 * @param context
	 * @param paramsMap
	 * @param isAsyNotify
	 * 
	 * @return
	 */

	public abstract boolean isSuccessPay(RequestContext context, Map<String, String> paramsMap,
			boolean isAsyNotify) throws IdMException ,Exception;

	/**
	 * 判断支付是否失败,如果支付失败则操作失败状态
	 * @param context
	 * @param paramsMap
	 * @param isAsyNotify
	 * 
	 * @return
	 */
	public abstract boolean isFailedPay(RequestContext context, Map<String, String> paramsMap,
			boolean isAsyNotify) throws IdMException ,Exception;

	/**
	 * 返回给支付平台回复信息，具体返回信息为字符串
	 * @param context
	 * @param bill
	 * @param payment
	 * @param isSuccess
	 * @throws IOException
	 */
	public abstract boolean responseResult(RequestContext context, Bill bill,
			Payment payment, boolean isSuccess) throws IdMException, IOException;

	/**
	 * 检验第三方返回信息是否正确
	 * @param context
	 * @param isAsyNotify
	 * @return
	 */
	public abstract Map<String, String> prepare(RequestContext context,
			boolean isAsyNotify) throws IdMException;

	/**
	 * 退款时请求退款时所带的请求参数
	 * @param context 请求上下文，请求退款，获取请求参数等
	 * @param refundOrder 退款订单
	 * @param payment 第三方支付信息
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> buildRefundInfo(RequestContext context,
			RefundOrder refundOrder, Payment payment, Bill bill) throws Exception;
	/**
	 * 根据返回退款结果而进行相应的操作
	 * @param context
	 * @param refundOrder
	 * @param payment
	 * @param refundResult
	 * @return 
	 * @throws IdMException 
	 */
	public boolean refundResponseResult(RequestContext context,
			RefundOrder refundOrder,Bill bill, Payment payment, String refundResult) throws IdMException;
	/**
	 * 将退款结果返回给退款接口 http
	 * @param context
	 * @param refundOrder
	 * @param payment
	 * @return
	 * @throws IdMException
	 */
	public boolean refundResult(RequestContext context,
			RefundOrder refundOrder, Bill bill,Payment payment)throws IdMException;
	/**
	 * 将退款结果返回给充值接口
	 * @param context
	 * @param refundOrder
	 * @param payment
	 * @return 
	 * @throws IdMException 
	 */
	public boolean depositBackResult(RequestContext context,
			RefundOrder refundOrder,Bill bill, Payment payment) throws IdMException;
}
