/*
 * Serves the "userActivate" API call. It requires a user name and an attribute name, looks the
 * user up, and asks the user service to activate that user's attribute with the supplied
 * activation code. The service returns a code as a string, which becomes the numeric response code
 * alongside a fixed success description.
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
 * 通过激活码激活用户
 */
public class ActivateUserProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(ActivateUserProcessor.class);
	private static final String NAME = "userActivate";

	public ActivateUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String userName = apiRequest.getParameter("userName", null);
		String attrName = apiRequest.getParameter("attributeName", null);
		String activationCode = apiRequest.getParameter("activationCode", null);
		LOG.debug(new StringBuilder("user [").append(userName).append("] from coapp [")
				.append(coAppName).append("]'s [").append(attrName)
				.append("] is about to active, and the code is[")
				.append(activationCode).append("]").toString());
		// if userName is null
		if (StringHelper.isEmpty(userName)) {
			// An empty or missing userName fails with code -6 before any lookup is made.
			throw new IdMException(-6, new StringBuilder("用户名[").append(userName)
					.append("]不允许为空！").toString());
		}
		User user = idsCtx.getServiceContext().getUserService()
				.findByName(userName, "");
		
		// The attribute name is checked only after the user lookup, so an empty attributeName
		// fails with 7001 once that lookup has already run.
		if(StringHelper.isEmpty(attrName)){
			throw new IdMException(7001,new StringBuilder("属性名[") .append(attrName).append("]不允许为空！").toString());
		}
		String code = "";			
		code = idsCtx.getServiceContext().getUserService()
				.activateUser(user, attrName, activationCode);
		// The service's string code becomes the response code, so "0" becomes 0; the description
		// reports success whatever that code is.
		apiResponse.setCode(StringHelper.parseInt(code));
		apiResponse.setDescription(new StringBuilder("用户").append(userName) .append("激活成功").toString());
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
