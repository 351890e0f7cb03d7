/*
 * Validates a cooperating application's request to create or resubmit a bill for the logged-in
 * user, then passes the result to a view. The application must exist, have at least one payment
 * record matching its name or "allCoApps", send the configured interface version, use one of two
 * pay types, and carry a matching MD5 signature. An existing bill is found by orderId or by the
 * application's order id and name. If none is found a new bill is added; otherwise the bill is
 * updated, unless it is already finished. The payment list, application, bill and the user's
 * balance are then set as request attributes.
 */
package com.calbedor.idm.view.impl.account;

import com.calbedor.dev4.jdk16.utils.BigDecimalUtil;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.payment.IPaymentService;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.view.IViewController;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddBillController implements IViewController {

	@Override
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer)
			throws Exception {
		// Read from a request attribute, not a parameter; it becomes the bill's payer and the key
		// for the account lookup.
		String loginUserName = (String) request
				.getAttribute("loginUserName");
		// /////获取请求参数
		String coAppName = RequestUtil.getParameterAndTrim(request, "coAppName");
		String coAppOrderId = RequestUtil.getParameterAndTrim(request,
				"coAppOrderId");
		String amount = RequestUtil.getParameterAndTrim(request, "amount");
		String moneyType = RequestUtil.getParameterAndTrim(request, "moneyType");
		String payType = RequestUtil.getParameterAndTrim(request, "payType");
		String tradeName = RequestUtil.getParameterAndTrim(request, "tradeName");
		String mark = RequestUtil.getParameterAndTrim(request, "mark");
		String md5Info = RequestUtil.getParameterAndTrim(request, "md5Info");
		String orderId = RequestUtil.getParameterAndTrim(request, "orderId");
		String version = RequestUtil.getParameterAndTrim(request, "version");

		IPaymentService paymentService = idmServer.getModelService()
				.getServiceContext().getPaymentService();
		RequestContext requestContext = RequestContext.getWebRequestContext(
				request, response);

		if (StringHelper.isEmpty(coAppName))
			throw new IdMException("应用名为空! 本窗口即将关闭!");
		CoApp coApp = idmServer.getModelService().getUIService()
				.findCoAppByName(coAppName);
		if (coApp == null) {
			throw new IdMException("该协作应用不存在!本窗口即将关闭!");
		}
		// Payment records for "allCoApps" count as well as the application's own. Only the total
		// item count of the first page (size 100) is checked, so a single match passes.
		String[] coAppNames = { "allCoApps", coAppName };
		SearchFilter sf = SearchFilter.newSearchFilter(0, 100);
		sf.addCondition("in", "coAppName", coAppNames);
		PagedList paymentsPagedList = paymentService.pagedListPayments(
				requestContext, sf);
		int paymentSize = paymentsPagedList.getItemTotal();
		if (paymentSize <= 0)
			throw new IdMException("应用" + coAppName + "未开通第三方支付! 本窗口即将关闭!");
		if (StringHelper.isEmpty(coAppOrderId)) {
			throw new IdMException("协作应用订单号为空! 本窗口即将关闭!");
		}
		if (StringHelper.isEmpty(amount)) {
			throw new IdMException("订单金额为空! 本窗口即将关闭!");
		}
		// A missing version parameter is treated as "v1.0" and must equal the configured version,
		// which also defaults to "v1.0".
		String paymentVersion = idmServer.getGlobalConfigMgr().getConfigValue(
				"sys.payment_interface_version", "v1.0");
		if (StringHelper.isEmpty(version)) {
			version = "v1.0";
		}
		if (!paymentVersion.equals(version)) {
			throw new IdMException("支付版本不正确! 本窗口即将关闭!");
		}
		if (StringHelper.isEmpty(payType)) {
			payType = PaymentConst.PayType.ORDERPAY.getName();
		}
		if ((!PaymentConst.PayType.ORDERPAY.getName().equals(payType))
				&& (!PaymentConst.PayType.CHARGE.getName().equals(payType)))
			throw new IdMException(payType + "交易种类不存在! 本窗口即将关闭!");
		// 计算支付参数
		String info = "";
		// The signature covers the fields concatenated in a fixed order, ending with the
		// application's secret key. Under v2.0 orderId and version are also included, so the
		// caller must hash the same fields in the same order.
		if (paymentVersion.equals("v2.0")) {
			info = coAppName + coAppOrderId + amount + moneyType + payType
					+ orderId + version + coApp.getSecretKey();
		} else {
			info = coAppName + coAppOrderId + amount + moneyType + payType
					+ coApp.getSecretKey();
		}
		MD5Encryption md5 = new MD5Encryption();
		// The digest is upper-cased, so md5Info matches only if it is also in upper case.
		String infoWithMD5 = md5.encrypt(info).toUpperCase();

		// MessageDigest.isEqual compares the whole arrays rather than returning at the first
		// differing byte.
		if (md5Info == null
				|| !MessageDigest.isEqual(infoWithMD5.getBytes("UTF-8"),
						md5Info.getBytes("UTF-8"))) {
			throw new IdMException("验签失败! 本窗口即将关闭!");
		}
		Bill bill = null;
		// A supplied orderId takes precedence; otherwise the bill is matched on the application's
		// order id together with its name.
		if (StringHelper.isNotEmpty(orderId))
			bill = paymentService.findBillByOrderId(requestContext, orderId);
		else {
			bill = paymentService.findBill(requestContext, coAppOrderId,
					coAppName);
		}
		String sessionId = idmServer.getModelService().getSSOSessionManager()
				.getSSOSession(request, response).getId();
		if (bill == null) {
			bill = new Bill();
			// Example: coAppId 7 is formatted as "0007", so coAppOrderId "A1" yields "B0007"
			// followed by the yyyyMMdd date and "A1".
			if (StringHelper.isEmpty(orderId)) {
				// 订单号由B+协作应用Id+当前系统日期（yyyyMMdd）+ 应用订单号 组成，不足四位的用0补全;
				String coAppId = StringHelper.parseIntAsStringUsingFormat(
						coApp.getCoAppId(), "0000");
				String CurrentDateAsString = DateUtil.DateToString(new Date(),
						"yyyyMMdd");
				orderId = "B" + coAppId + CurrentDateAsString + coAppOrderId;
			}
			bill.setOrderId(orderId);
			bill.setCoAppOrderId(coAppOrderId);
			bill.setAmount(BigDecimalUtil.parse(amount));
			if (StringHelper.isEmpty(moneyType)) {
				moneyType = PaymentConst.CurrencyType.RMB.getLabel();
			}
			bill.setMoneyType(moneyType);
			bill.setPayer(loginUserName);
			// New bills always start as UNCOMMITTED.
			bill.setStatus(PaymentConst.BillStatus.UNCOMMITTED.getLabel());
			bill.setCreatedTime(System.currentTimeMillis());
			bill.setCoAppName(coAppName);
			bill.setPayType(payType);
			bill.setSummary(mark);
			// When tradeName is empty, the application's order id is used in its place.
			if (StringHelper.isEmpty(tradeName))
				bill.setTradeName(coAppOrderId);
			else
				bill.setTradeName(tradeName);
			paymentService.addBill(requestContext, bill);
			idmServer.getModelService().getUIService().log((byte) 11,
					loginUserName,
					"创建订单号为[" + orderId + "],应用订单流水号[" + coAppOrderId + "]的订单成功",
					requestContext.getClientIP(), sessionId, coAppName, true);
		} else {
			// A finished bill cannot be paid again. The linked payment is fetched first, so a
			// missing payment produces its own error before the failure is logged.
			if (PaymentConst.BillStatus.FINISHED.getLabel().equals(
					bill.getStatus())) {
				orderId = bill.getOrderId();
				Payment payment = paymentService.findPaymentById(
						requestContext, Integer.valueOf(bill.getPaymentId()));
				if (payment == null) {
					throw new IdMException("不存在该订单的第三方平台信息! 本窗口即将关闭!");
				}
				idmServer
						.getModelService()
						.getUIService()
						.log((byte) 11,
								loginUserName,
								"订单号为["
										+ orderId
										+ "],应用订单流水号为["
										+ coAppOrderId
										+ "],的账单已经支付成功，不能重复递交",
								requestContext.getClientIP(), sessionId,
								coAppName, false);
				throw new IdMException("该订单已支付成功，不能重复支付!");
			}
			// Resubmission overwrites the amount, currency, payer and summary and resets the
			// status to UNCOMMITTED. The stored orderId, tradeName and payType are kept.
			bill.setAmount(BigDecimalUtil.parse(amount));
			if (StringHelper.isEmpty(moneyType)) {
				moneyType = PaymentConst.CurrencyType.RMB.getLabel();
			}
			bill.setMoneyType(moneyType);
			bill.setPayer(loginUserName);
			bill.setStatus(PaymentConst.BillStatus.UNCOMMITTED.getLabel());
			bill.setUpdatedTime(System.currentTimeMillis());
			bill.setCoAppName(coAppName);
			bill.setSummary(mark);
			paymentService.updateBill(requestContext, bill);
			idmServer.getModelService().getUIService()
					.log((byte) 11, loginUserName,
							"更新订单号为[" + bill.getOrderId() + "]的账单",
							requestContext.getClientIP(), sessionId,
							coAppName, true);
		}
		// moneyType already holds its RMB default from either branch, so the lookup uses the same
		// currency as the bill. If the user has no account, the balance shown is zero.
		UserAccount userAccount = paymentService.findAccount(requestContext,
				loginUserName, moneyType);
		BigDecimal account = new BigDecimal(0);
		if (userAccount != null)
			account = userAccount.getAmount();
		request.setAttribute("paymentsPagedList", paymentsPagedList);
		request.setAttribute("coApp", coApp);
		request.setAttribute("bill", bill);
		request.setAttribute("account", account);

	}

}
