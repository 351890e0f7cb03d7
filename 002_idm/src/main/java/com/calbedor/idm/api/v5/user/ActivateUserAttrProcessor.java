/*
 * Serves the "activateUserAttr" API call. It reads an attribute name, attribute value, activation
 * code and confirm type from the request and hands them to the user service to activate that
 * attribute value. When the service returns, it writes code 0 and a success description. Nothing
 * is validated here, and any IdMException from the service is thrown before the response is
 * touched.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

/**
 * 通过激活码激活属性
 * */
public class ActivateUserAttrProcessor implements IAPIProcessor{
	
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(ActivateUserAttrProcessor.class);
	private static final String NAME = "activateUserAttr";
	
	public ActivateUserAttrProcessor(IDSContext idsCtx){
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String attrName = apiRequest.getParameter("attributeName", null);
		String attrValue = apiRequest.getParameter("attributeValue", null);
		String activationCode = apiRequest.getParameter("activationCode", null);
		// confirmType falls back to 2 when the parameter is absent, and it is passed unchanged to
		// the user service.
		int confirmType = apiRequest.getParameterAsInt("confirmType", 2);
		
		// The guard skips building the long message string when debug logging is off.
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("attrName [").append(attrName).append("],attrValue[")
					  .append(attrValue).append("],confirmType[")
					  .append(confirmType).append("] from coapp [")
					  .append(coAppName).append("]'s [").
					  append(attrName).append("] is about to active, and the code is[")
					  .append(activationCode).append("]").toString());
		}
		
		idsCtx.getServiceContext().getUserService().activateUserAttr(attrName, attrValue, confirmType, activationCode);
		
		apiResponse.setCode(0);
		apiResponse.setDescription(new StringBuilder("属性名为[").append(attrName)
				.append("]的属性值[").append(attrValue).append("]激活成功").toString());
	}
	
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
