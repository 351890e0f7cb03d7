/*
 * Serves the "addUserByAdmin" API call. It builds a new User from the request parameters and sets
 * its active state. It then asks the user service to add the user under an optional groupId,
 * tagged "admin" and the calling app, and reports code 0. Selected service errors are renumbered
 * for API callers.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

/**
 * 管理员添加用户，并可指定所属组织及激活状态。
 **/
public class AddUserByAdminProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(AddUserByAdminProcessor.class);
	// 处理器名称
	private static final String NAME = "addUserByAdmin";

	public AddUserByAdminProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		User user = null;
		
		user = ProcessorHelper.buildUserObjByRequest(apiRequest, idsCtx, null,true);
		
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		
		// The user is active unless isActived is exactly "false", so an absent parameter yields an
		// active user.
		boolean active = !"false".equals(apiRequest.getParameter("isActived",
				null));
		
		user.setActived(active);
		
		String groupId = apiRequest.getParameter("groupId", null);
		
		String appName = apiRequest.getCoAppName();
		try {
			idsCtx.getServiceContext().getUserService().addUserAndNotify(user, groupId, "admin", appName, requestContext);
		} catch (IdMException e) {
			// The message test runs first, so a missing-organisation error becomes -14 even if its
			// code is 7001. Other 7001 errors become -6, and everything else is rethrown
			// unchanged.
			if(e.getMessage().contains("组织不存在，无法添加用户")){
				throw new IdMException(-14,  e.getMessage());
			}else if(7001 == e.getErrCode()){
				throw new IdMException(-6, e.getMessage());
			}else{
				throw e;
			}
		}
		LOG.info(new StringBuilder("manager add user[").append(user.getUserName()).append("]successfully!").toString());
		
		apiResponse.setCode(0);
		apiResponse.setDescription(new StringBuilder("管理员添加用户：[").append(user.getUserName())
				.append("] 成功!").toString());

	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
