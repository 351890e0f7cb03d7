/*
 * Handles the userActivationCode API call, which asks the user service to send an activation code
 * for one of a user's attributes. process reads the user name, attribute name and value, template
 * name and confirm type, which defaults to 3. It looks the user up by name in the ids_internal
 * source and passes everything to sendActivateCode. The service's string result, parsed as an
 * integer, becomes the response code, and the description then says the code was sent.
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
 * 为用户发送激活码。
 * 
 */
public class SendActivateCodeProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	private static final Logger LOG = Logger
			.getLogger(SendActivateCodeProcessor.class);

	public SendActivateCodeProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String coAppName = apiRequest.getCoAppName();
		String userName = apiRequest.getParameter("userName", "");
		String attrName = apiRequest.getParameter("attributeName", "");
		String attrValue = apiRequest.getParameter("attributeValue", "");
		String templateName = apiRequest.getParameter("templateName", "");
		// 若不传 confirmType,则默认为 3.
		int confirmType = apiRequest.getParameterAsInt("confirmType",
				3);

		if (LOG.isDebugEnabled()) {
			LOG.debug("user [" + userName + "] from coapp [" + coAppName
					+ "]'s, attrName [" + attrName + "] attrValue [" + attrValue
					+ "]," + "templateName[" + templateName + "]," + "confirmType["
					+ confirmType + "]" + " need to send activationCode !");
		}

		// An empty userName throws 7001 before any lookup; attributeName is checked only after the
		// user has been looked up.
		if (StringHelper.isEmpty(userName)) {
			throw new IdMException(7001, "用户名[" + userName
					+ "]不允许为空！");
		}
		// The user source is fixed to ids_internal and is not taken from the request.
		User user = idsCtx.getServiceContext().getUserService()
				.findByName(userName, "ids_internal");

		if (StringHelper.isEmpty(attrName)) {
			throw new IdMException(7001, "属性名[" + attrName
					+ "]不允许为空！");
		}

		String sendActivateResult = idsCtx.getServiceContext().getUserService()
				.sendActivateCode(user, attrName, attrValue, confirmType,
						templateName);

		// The response code is whatever sendActivateCode returns, parsed as an integer, so the
		// caller sees the service's status rather than a fixed 0.
		apiResponse.setCode(StringHelper.parseInt(sendActivateResult));
		apiResponse.setDescription("用户" + userName + "激活码已发送");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

	private static final String NAME = "userActivationCode";
}
