/*
 * Returns a user's account record in one currency. It confirms the user exists by name and source,
 * then asks the payment service for the account matching the user name and currency, passing the
 * request context through. On success the response has code 0 and a userAccount property. A
 * missing user or account raises IdMException -14 with a localized message.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 获取用户账户信息.<br> 
 */
public class GetUserAccountProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	
	private static final Logger LOG = Logger.getLogger(GetUserAccountProcessor.class);

	private static final String NAME = "getUserAccount";

	public GetUserAccountProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String sourceName = apiRequest.getParameter(
				"sourceName", "");
		String userName = apiRequest.getParameter("userName",
				"");
		// The currency parameter defaults to "CNY" when absent.
		String moneyType = apiRequest.getParameter("moneyType",
				"CNY");
		

		if (LOG.isDebugEnabled()) {
			LOG.debug("query user account information,sourceName=[" + sourceName
					+ "],userName=[" + userName + "],moneyType=[" + moneyType + "]!");
		}
		
		
		User user = null;
		// 1 get user
		user = idsCtx.getServiceContext().getUserService().findByName(userName,
				sourceName);
		
		// Both not-found cases share code -14 and differ only in their message key.
		if (user == null) {
			LOG.warn("the user[" + userName + "]is not exist!");

			throw new IdMException(-14, idsCtx.getMessage("trsids.user.is_null",userName)
					);
		}
		
		// Looked up by user name alone, so sourceName only takes part in the existence check
		// above.
		UserAccount userAccount = idsCtx.getServiceContext().getPaymentService().findAccount(apiRequest.getAPIRequestContext(), userName, moneyType);
		if (userAccount == null) {
			LOG.warn("the userAccount[" + userName + "]is not exist!");

			throw new IdMException(-14, idsCtx.getMessage("trsids.user.account_is_null",userName)
					);
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("userAccount", userAccount);
		apiResponse.setCode(0);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
