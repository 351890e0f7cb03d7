/*
 * Serves the "activeOrStopUser" API call. It finds a user by name within the given source, sets
 * the user's active flag from the operator parameter, and saves the change through the user
 * service. It then replies with code 0 and a message saying whether the user was enabled or
 * disabled. A missing user ends the call with code -14 before anything is updated.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

/**
 * 启用或停用单个用户，operator为"false"时停用，否则启用
 **/
public class ActiveOrStopUserProcessor implements IAPIProcessor {

	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(ActiveOrStopUserProcessor.class);
	private static final String NAME = "activeOrStopUser";
	
	public ActiveOrStopUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String sourceName = apiRequest.getParameter("sourceName", null);
		String userName = apiRequest.getParameter("userName", null);
		String operator = apiRequest.getParameter("operator", null);
		LOG.debug(new StringBuilder("Active Or Stop User,sourceName=[").append(sourceName)
				.append("],userName=[").append(userName)
				.append("],operator=[").append(operator).append("]!").toString());
		
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		if(user == null){
			LOG.error(new StringBuilder("get user userName[")
					.append(userName).append("is null").toString());
			throw new IdMException(-14, new StringBuilder("用户 ").append(userName).append(" 不存在!").toString());
		}
		
		// Only the exact string "false" disables the user; "FALSE", "no" or an absent operator
		// (null) all enable it.
		boolean isStopOp = "false".equals(operator);
		user.setActived(!isStopOp);
		
		idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, apiRequest.getAPIRequestContext(), apiRequest.getCoAppName());
		String repMsg = new StringBuilder("启用用户[").append(userName).append("]成功!").toString();
		// The enable message is built first and replaced here, so the description always matches
		// the flag written above.
		if(isStopOp){
			repMsg = new StringBuilder("停用用户[").append(userName).append("]成功!").toString();
		}
		apiResponse.setCode(0);
		apiResponse.setDescription(repMsg);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
