/*
 * Handles a cooperating application's timeOut notice by asking the SSO session manager to log out
 * that app's session, then replies with code 1 and null data keys.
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
 * 应用超时通知 
 */
public class TimeOutProcessor implements IAPIProcessor {

	private static final Logger LOG = Logger.getLogger(TimeOutProcessor.class);
	
	private IDSContext idsCtx;
	private static final String NAME = "timeOut";
	
	public TimeOutProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String coSessionId = apiRequest.getCoSessionID();

		// An empty coSessionId only produces a warning; coLogout below still runs with that value.
		if(StringHelper.isEmpty(coSessionId)) {
			LOG.warn("the coSessionID ["+coSessionId+"] is empty , so not to coLogout !");
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug("coAppName=" + coAppName + ", coSessionId="+coSessionId);
		}
		// An IdMException from coLogout propagates, so code 1 is set only after it returns.
		idsCtx.getSSOSessionManager().coLogout(coAppName, coSessionId);
		apiResponse.setCode(1);
		apiResponse.setDataKeys(null);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
