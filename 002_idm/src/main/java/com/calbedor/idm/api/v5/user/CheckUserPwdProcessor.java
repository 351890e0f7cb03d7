/*
 * Checks a candidate password for a user against the password rules and reports the password's
 * type. Both parameters default to "". The same pwd value is passed for both password arguments of
 * checkPassword. getPwdType is always called, and its result is always put in the response result.
 * Code -116 with the joined messages marks a failure; otherwise code 0 with an empty description
 * is returned.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;

import org.apache.log4j.Logger;

public class CheckUserPwdProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger LOG = Logger
			.getLogger(CheckUserPwdProcessor.class);
	private static final String NAME = "checkUserPwd";

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 */
	public CheckUserPwdProcessor(IDSContext ctx) {
		this.idsCtx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#process(com.calbedor.idm.api.v5.IAPIRequest,
	 *      com.calbedor.idm.api.v5.IAPIResponse)
	 */
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {

		//1.获得参数
		String userName = apiRequest.getParameter("userName", "");
		String pwd = apiRequest.getParameter("password", "");
		//2.校验口令
		ActionMessages errs = idsCtx.getServiceContext().getUserService()
										.checkPassword(apiRequest.getAPIRequestContext(), 
												userName, pwd, pwd);
		String pwdInfo = idsCtx.getServiceContext().getPassWordCheckService()
												.getPwdType(userName, pwd);
		
		String description = "";
		int code = 0;
		// A null message set is treated the same as an empty one, meaning the password passed.
		if(errs != null && !errs.isEmpty()){
			//若校验不通过，返回错误信息
			code = -116;
			description = errs.getMessageString();
		}
		
		//3.返回处理结果
		apiResponse.setCode(code);
		apiResponse.setDescription(description);
		// The type is returned even when validation failed.
		apiResponse.setResult(pwdInfo);
		
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder().append("return [").append(code).append(",")
					.append(description).append(",").append(pwdInfo).append("], ")
					.append("apiResponse [").append(apiResponse).append("]").toString());
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
