/*
 * Reports whether each name in a list of user names currently has an SSO login. The userNames
 * parameter is a semicolon-separated list, and an empty value or one that splits into nothing
 * fails with code 7001. Each name is checked against the session manager in the order given. The
 * results are joined into the response description as name:true/false pairs separated by
 * semicolons, with response code 1.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 查询用户登录状态
 */
public class QLoginStatusProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(QLoginStatusProcessor.class);
	private final static String NAME = "qLoginStatus";

	public QLoginStatusProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String userNamesStr = apiRequest.getParameter("userNames", "");
		String clientIP = apiRequest.getClientIP();
		if (LOG.isDebugEnabled()) {
			LOG.debug("get qLoginStatus parameter(coAppName[" + coAppName + "], userNames[" + userNamesStr + "], ip[" + clientIP + "])");
		}
		if (StringHelper.isEmpty(userNamesStr)) {
			LOG.error("get userNames[" + userNamesStr + "] parameter is null with coAppName[" + coAppName + "], can not " + NAME);
			throw new IdMException(7001, "查询用户名不允许为空!");
		}
		// Input such as "alice;bob" yields two names. Duplicates are not removed, so a repeated
		// name is checked and reported twice.
		String[] userNames = StringHelper.splitAndTrim(userNamesStr, ";");
		if ((userNames == null) || (userNames.length <= 0)) {
			LOG.error("to " + NAME + " userNames[" + userNames + "] is empty!");
			throw new IdMException(7001, "查询用户名参数格式不合法!");
		}
		StringBuffer responseContent = new StringBuffer();
		for (int i = 0; i < userNames.length; i++) {
			String userName = userNames[i];
			boolean isLogined = this.idsCtx.getSSOSessionManager().isUserLogin(userName);
			// The separator goes before every entry except the first, which is detected by the
			// buffer still being empty. For example, alice logged in and bob not gives
			// "alice:true;bob:false".
			if (StringHelper.isEmpty(responseContent.toString())) {
				responseContent.append(userName + ":" + isLogined);
			} else {
				responseContent.append(";" + userName + ":" + isLogined);
			}
		}
		apiResponse.setCode(1);
		apiResponse.setDescription(responseContent.toString());
		if (LOG.isDebugEnabled()) {
			LOG.debug("get qLoginStatus code[1], responseContent[" + responseContent + "] by userNames[" + userNames + "], coAppName["
					+ coAppName + "]");
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
