/*
 * Handles the getCoAppAuth API call. It checks that the app name is present (otherwise -1) and
 * registered (otherwise -101), then returns code 1 with the app's authBy setting as the
 * description.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class GetCoAppAuthProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(GetCoAppAuthProcessor.class);

	private static final String NAME = "getCoAppAuth";

	public GetCoAppAuthProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName=apiRequest.getCoAppName();
		if(StringHelper.isEmpty(coAppName)) {
			LOG.info("get coAppName is empty!");
			throw new IdMException(-1, "应用名为空");
		}
		CoApp coApp=this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if(coApp==null) {
			LOG.info("find coApp by coAppName ["+coAppName+"] is not exist!");
			throw new IdMException(-101, "应用名["+coAppName+"]在IDS中不存在");	
		}
	
		
		apiResponse.setCode(1);
		// The integer is sent as its decimal text, so authBy 2 becomes the description "2" and
		// callers must parse it back.
		int authBy=coApp.getAuthBy();
		String description=String.valueOf(authBy);
		apiResponse.setDescription(description);
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
