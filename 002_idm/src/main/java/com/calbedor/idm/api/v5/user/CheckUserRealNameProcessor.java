/*
 * Reports whether a user is real-name verified, but only after the caller proves the user's
 * identity. userName and password must both be non-empty (-6), the user must be found under
 * sourceName (-14), and authentication through the login controller must succeed. Only then is the
 * real-name service's isPassed asked, with code 12 meaning verified and 13 meaning not verified.
 * Both outcomes are ordinary responses rather than exceptions.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/***********************************************************************
 * <p>
 * Description: 判断用户身份是否为实名用户
 * </p>
 ***********************************************************************/
public class CheckUserRealNameProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(CheckUserRealNameProcessor.class);

	private static final String NAME = "userRealNameCheck";

	public CheckUserRealNameProcessor(IDSContext ctx) {
		this.idsCtx = ctx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// 1、获取请求参数中的值
		String userName = apiRequest.getParameter("userName", null);
		String password = apiRequest.getParameter("password", null);
		String sourceName = apiRequest.getParameter("sourceName", null);
		String clientIp = apiRequest.getClientIP();
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append(
					"check user is or not realName :sourceName = [")
					.append(sourceName).append("],").append("userName=[")
					.append(userName).append("]").toString());
		}

		// 2:非空校验
		if (StringHelper.isEmpty(userName) || StringHelper.isEmpty(password)) {
			throw new IdMException(-6,
					"用户名/密码:[" + userName + "/" + password + "]不允许为空！");
		}
		// 3、用户是否存在?
		User user = idsCtx.getServiceContext().getUserService()
				.findByName(userName, sourceName);

		if (user == null) {
			throw new IdMException(-14,
					"用户[" + userName + "]不存在");
		} else {
			// Any IdMException from authenticate is rethrown as -8. Its message is kept, but its
			// original code is dropped.
			try {
				IAuthnRequest authnRequest = new SimpleAuthnRequest(
						"userName", userName, password,
						sourceName, apiRequest.getCoAppName(), apiRequest
								.getClientIP(), "");
				idsCtx.getLoginController().authenticate(authnRequest);

			} catch (IdMException e) {
				throw new IdMException(-8,
						e.getMessage());
			}
		}

		//4、调用是否为实名的服务
		IRealNameAuthenticationService realNameService= idsCtx.getServiceContext().getRealNameAuthenticationService();
		boolean isExist = realNameService.isPassed(userName, sourceName);
		// The result defaults to "not verified", and only a true from isPassed switches it to 12.
		int resultCode = 13;
		String resultDesc = "用户[" + userName + "]不是实名用户！";
		if(isExist)	{
			resultCode = 12;
			resultDesc = "用户["+userName+"]是实名用户！";
		}
		
		//5、返回结果判断(true:为实名用户;false,不为实名用户)
		apiResponse.setCode(resultCode);
		apiResponse.setDescription(resultDesc);
		
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
