/*
 * Grants a user access to a collaborating application through a remote API call, optionally tied
 * to a paid order. process reads the request parameters. When an order id is given, it looks up
 * the bill and rejects a missing, already-applied or unpaid bill before anything changes. It then
 * resolves the target app by name, enlarges the user's access scope, and adds a login
 * validity-period policy when both times are positive. Last, it marks the bill as applied, which
 * the haveDeal check rejects on any later call with the same order. Success gives code 0; failures
 * surface as IdMException or PaymentException.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.dev4.jdk16.utils.NumberUtil;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.UserRestrictionPolicy;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.PaymentException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAuthorityScopeService;
import com.calbedor.idm.model.service.user.IUserRestrictionPolicyService;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 开通用户访问应用
 *
 */
public class DredgeUserAccessAppProcessor implements IAPIProcessor {

	private IDSContext idsCtx = null;

	private static final Logger LOG = Logger
			.getLogger(DredgeUserAccessAppProcessor.class);

	private static final String NAME = "enlargeUserAccessApp";

	public DredgeUserAccessAppProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String sourceName = apiRequest.getParameter("sourceName", null);
		String userName = apiRequest.getParameter("userName", null);
		String coAppName = apiRequest.getParameter("coAppName", null);
		
		// Both times default to "0", which addUserAccessCoAppIndatePolicy treats as "no period",
		// so omitting them skips the validity policy but still grants access.
		String authBeginTime = apiRequest.getParameter("authBeginTime", "0");
		String authEndTime = apiRequest.getParameter("authEndTime", "0");
		
		String coAppOrderId = apiRequest.getParameter("coAppOrderId", null);
		
		// appName is the calling application's name and is used only to find the bill; coAppName
		// is the application the access is granted to.
		String appName = apiRequest.getCoAppName();
		

		Bill bill = null;
		//支付处理
		if (StringHelper.isNotEmpty(coAppOrderId)) {
			bill = idsCtx.getServiceContext().getPaymentService().findBill(apiRequest.getAPIRequestContext(), coAppOrderId, appName);

			if (bill == null) {
				LOG.error("the bill["+coAppOrderId+"],coAppName["+appName+"]is not exsit!");
				throw new PaymentException(-14, "订单流水号[" + coAppOrderId
						+ "]不存在 ！");
			}

			if (bill.isHaveDeal()) {
				LOG.error("the bill["+coAppOrderId+"] has deal,not allow to repeat the transaction!");
				throw new PaymentException(7010, "订单流水号[" + coAppOrderId
						+ "]已完成应用有效期购买，不允许重复交易 ！");
			}

			if (!PaymentConst.BillStatus.FINISHED.getLabel().equals(
					bill.getStatus())) {
				LOG.error("the bill["+coAppOrderId+"] has not finished!");
				throw new PaymentException(7011, "订单流水号[" + coAppOrderId
						+ "]未付款，不允许购买！");
			}

		}

		// An empty or missing sourceName falls back to "ids_internal" before the user is
		// addressed.
		if (StringHelper.isEmpty(sourceName)) {
			sourceName = "ids_internal";
		}

		IAuthorityScopeService authorityService = idsCtx.getAccessCtrl()
				.getAuthorityScopeService();

		if (LOG.isDebugEnabled()) {
			LOG.debug("AllowUserAccessAppAction,sourceName=[" + sourceName
					+ "],userName=[" + userName + "],coAppName=[" + coAppName
					+ "],authBeginTime=["+authBeginTime+"],authEndTime["+authEndTime+"]!");
		}

		CoApp coApp = idsCtx.getUIService().findCoAppByName(coAppName);

		if (coApp == null) {
			LOG.error("the coApp["+coAppName+"]is not exsit!");
			throw new IdMException(-14, "协作应用[" + coAppName + "]不存在 ！");
		}

		// Access is granted before the policy is added; if the policy step throws (for example
		// begin not before end), the grant already happened and the bill stays unmarked.
		authorityService.enlargeUserAccess(userName, sourceName, coApp
				.getCoAppId(), "Remote API", apiRequest
				.getAPIRequestContext());

		//添加用户访问应用的登录有效期策略
		long authBeginTimeAsLong = NumberUtil.parseLong(authBeginTime);
		long authEndTimeAsLong = NumberUtil.parseLong(authEndTime);
		
		addUserAccessCoAppIndatePolicy(userName , coApp.getCoAppId() , authBeginTimeAsLong , authEndTimeAsLong);
		
		//处理结束后，更新订单信息为：已应用交易
		if (bill != null) {
			bill.setHaveDeal(true);//已应用交易
			idsCtx.getServiceContext().getPaymentService().updateBill(apiRequest.getAPIRequestContext(), bill);
		}
		
		int responseCode = 0;
		String responseDesc = "success to enlarge user access app!"
				+ "userName = [" + userName + "],coAppName = [" + coAppName
				+ "].";
		if (LOG.isDebugEnabled()) {
			LOG.debug(responseDesc);
		}

		apiResponse.setCode(responseCode);
		apiResponse.setDescription(responseDesc);
	}

	/**
	 * Adds an ALLOWUSERLOGININDATE policy binding the user to the app between the two times. It
	 * returns silently if either time is zero or negative (begin 0, end 100 adds nothing), throws
	 * -6 when begin is not before end (100 and 100 fails), and adds nothing when the service
	 * reports an equal policy, so repeated calls don't create duplicates.
	 */
	private void addUserAccessCoAppIndatePolicy(String userName , int coAppId , long authBeginTimeAsLong, long authEndTimeAsLong) throws IdMException {
		
		if (authBeginTimeAsLong <= 0) {
			return ;
		}
		
		
		if (authEndTimeAsLong <= 0) {
			return ;
		}
		
		IUserRestrictionPolicyService userRestrictionPolicyService = idsCtx.getServiceContext().getUserRestrictionPolicyService();
		
		if (authBeginTimeAsLong >= authEndTimeAsLong) {
			throw new IdMException(-6,"访问应用授权生效日期不能大于失效日期");
		}
		
		UserRestrictionPolicy policy = new UserRestrictionPolicy();
		
		//允许用户在有效期内登录的策略
		policy.setOperatorType("ALLOWUSERLOGININDATE");
		policy.setOperatorName(userName);
		//应用ID
		policy.setCoAppId(coAppId);
		//生效日期
		policy.setAuthBeginTime(authBeginTimeAsLong);
		//失效日期
		policy.setAuthEndTime(authEndTimeAsLong);
		
		boolean isExist = userRestrictionPolicyService.exist(policy);
		
		if (!isExist) {
			userRestrictionPolicyService.addPolicy(policy);
		}
		
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}

}
