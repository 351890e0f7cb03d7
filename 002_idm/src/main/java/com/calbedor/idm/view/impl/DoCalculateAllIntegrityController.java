/*
 * Starts a background recalculation of every user's integrity on behalf of the logged-in operator
 * and returns without waiting. handleRequest stores the operator and the request context in
 * instance fields. The inner thread reads them when it runs.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.view.IViewController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DoCalculateAllIntegrityController implements IViewController{

	private static final Logger logger = Logger.getLogger(DoCalculateAllIntegrityController.class);
	private IdentityServer idmServer;
	private User operatorUser;
	private RequestContext requestContext;

	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer) throws Exception {
		this.idmServer = idmServer;
		// The operator comes from the currentUser request attribute; without it an IdMException is
		// thrown and no thread starts.
		User operatorUser = (User)request.getAttribute("currentUser");
		if(operatorUser==null){
			logger.error("operatorUser is null , can not to calculate all user integrity!");
			throw new IdMException("用户未登录，无法进行此操作！");
		}
		this.operatorUser = operatorUser;
		requestContext = RequestContext.getWebRequestContext(request);

		CalculateIntegrityThread calculateThread = new CalculateIntegrityThread();
		calculateThread.setName("TRSIDS.CalculateAllIntegrity");
		// The thread runs on its own, so the response is not delayed and failures inside it are
		// only logged.
		calculateThread.start();

	}

	class CalculateIntegrityThread extends Thread{

		public void run(){
			try {
				idmServer.getServiceContext().getUserService().calculateAllIntegrity(operatorUser,requestContext);
			} catch (IdMException e) {
				// Only IdMException is caught; the failure is logged and not reported to the
				// caller.
				logger.error("calculate all user integrity failed !", e);
			}
		}

	}

}
