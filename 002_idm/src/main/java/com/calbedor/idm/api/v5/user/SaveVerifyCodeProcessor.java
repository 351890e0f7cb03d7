/*
 * Handles the recordVerifyCode API call, which stores a verification code supplied by the caller
 * instead of generating one. process requires attrName, attrValue and verifyCode and finds the
 * user who has that attribute value. It then has the confirm manager create a confirm record with
 * the confirm type (default 6) and the maximum retry count (default -1). Missing parameters give
 * -6 and a missing user gives -14. Success sets code 0 with a message that includes the stored
 * code.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 存储验证码
 * 
 */
public class SaveVerifyCodeProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger logger = Logger
			.getLogger(SaveVerifyCodeProcessor.class);

	public SaveVerifyCodeProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		// 定义参数
		/**
		 * 以下参数为必要参数,没有传递则抛出异常. attrName:属性名,如userName attrValue:属性值
		 * verifyCode:验证码
		 */
		String attrName = apiRequest.getParameter("attrName", null);
		// The defaults are null, so an absent parameter reaches the emptiness checks below just
		// like an empty one.
		String attrValue = apiRequest.getParameter("attrValue", null);
		String verifyCode = apiRequest.getParameter("verifyCode", null);
		/**
		 * 确认类型, 默认为 6
		 */
		int confirmType = apiRequest.getParameterAsInt("confirmType", 6);

		/**
		 * “maxRetriedTime” 最大重试次数, 默认为 -1
		 */
		int maxRetriedTime = apiRequest.getParameterAsInt("maxRetriedTime", -1);

		// The required parameters are checked in order attrName, attrValue, verifyCode, and the
		// first missing one throws -6 with its own message key.
		if (StringHelper.isEmpty(attrName))
			throw new IdMException(
					-6,
					idsCtx.getMessage("trsids.comfirm.tip_attrname_is_null"));
		if (StringHelper.isEmpty(attrValue))
			throw new IdMException(
					-6,
					idsCtx.getMessage("trsids.comfirm.tip_attrvalue_is_null"));
		if (StringHelper.isEmpty(verifyCode))
			throw new IdMException(
					-6,
					idsCtx.getMessage("trsids.comfirm.tip_verifycode_is_null"));

		User user = idsCtx.getServiceContext().getUserService()
				.getUser(attrName, attrValue);// 取属性名等于这个值的用户
		if (user == null) {
			// 属性名等于该值的用户不存在.
			throw new IdMException(
					-14,
					idsCtx.getMessage(
							"trsids.comfirm.tip_user_is_inexistence", attrName,
							attrValue));
		}

		// The confirm record links the user to the same attribute name and value used for the
		// lookup, together with the caller's code. The -1 retry default is passed through
		// unchanged.
		idsCtx.getConfirmManager().createConfirm(user, attrName, attrValue,
				confirmType, verifyCode, maxRetriedTime);

		apiResponse.setCode(0);
		apiResponse
				.setDescription(idsCtx.getMessage(
						"trsids.comfirm.tip_save_verifycode_success", attrName,
						attrValue, verifyCode));
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

	/**
	 * Name returned by getServiceName for this processor.
	 */
	private final static String NAME = "recordVerifyCode";
}
