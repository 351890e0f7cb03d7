/*
 * Front service for SSO session management. It reads manageServiceTag, defaulting to an empty
 * string, and forwards only the managerRemoveSSOSession tag to the processor named
 * removeSSOSession through the API server. Any other tag raises IdMException code -6.
 */
package com.calbedor.idm.api.v5.sso;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

/**
 * 登录会话管理
 */
public class SSOSessionManagerServiceProcessor implements IAPIProcessor {
	
	private static final Logger LOG = Logger.getLogger(SSOSessionManagerServiceProcessor.class);
	
	private IDSContext idsCtx;
	private static final String MANAGESERVICE_TAG_REMOVE = "managerRemoveSSOSession";
	private static final String NAME = "sSOSessionManageService";
	
	public SSOSessionManagerServiceProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String serviceTag = apiRequest.getParameter("manageServiceTag", "");
		LOG.info("manageServiceTag=[" + serviceTag + "]");
		
		if (MANAGESERVICE_TAG_REMOVE.equals(serviceTag)) {
			// The forwarded request still carries the tag, which RemoveSSOSessionProcessor checks
			// again before acting.
			idsCtx.getApiServer().process("removeSSOSession", apiRequest, apiResponse);
			return;
		}
		
		LOG.error("not found the match manageServiceTag!the manageServiceTag=[" + serviceTag + "]");
		throw new IdMException(-6, "参数[" + serviceTag + "]不正确！");		
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	
}
