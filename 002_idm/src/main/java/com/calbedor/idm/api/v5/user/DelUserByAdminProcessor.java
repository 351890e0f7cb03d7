/*
 * Deletes a user on behalf of the calling co-application. process reads userName (default ""),
 * looks up the CoApp named by the request's co-app name, and calls deleteUser with that CoApp and
 * the request context. A false return becomes IdMException -4, and otherwise code 0 with a success
 * text is set. No user lookup is made here, so deleteUser's boolean and any exception it throws
 * are the only failure signals.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: 管理员删除用户
 * </p>
 */
public class DelUserByAdminProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	/**
	 * 日志打印器
	 */
	private static final Logger LOG = Logger
			.getLogger(DelUserByAdminProcessor.class);

	private static final String NAME = "delUserByAdmin";

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 */
	public DelUserByAdminProcessor(IDSContext ctx) {
		this.idsCtx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#process(com.calbedor.idm.api.v5.IAPIRequest,
	 *      com.calbedor.idm.api.v5.IAPIResponse)
	 */
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {

		// 获取需要删除的用户的用户名
		String userName = apiRequest.getParameter("userName", "");

		String coAppName = apiRequest.getCoAppName();
		LOG.info(new StringBuilder().append(
				"manager remove user info,userName=[").append(userName)
				.append("],").append("coAppName[").append(coAppName).append(
						"]!").toString());

		// Whatever findCoAppByName returns is passed straight into deleteUser with no check in
		// this method.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		RequestContext requestContext = apiRequest.getAPIRequestContext();
		// 执行删除用户操作,若删除失败，则删除失败，返回失败结果;反之，返回成功
		if (!idsCtx.getServiceContext().getUserService()
				.deleteUser(userName, coApp, requestContext)) {

			LOG.info(new StringBuilder().append(
					"manager remove user[").append(userName).append(
					"] failed!").toString());
			// Code -4 is used only for a false return; exceptions thrown inside deleteUser pass
			// through unchanged.
			throw new IdMException(
					-4,
					new StringBuilder().append("管理员删除用户：[").append(userName)
								.append("] 失败!").toString());
		}

		LOG
				.info(new StringBuilder().append("manager remove user[")
						.append(userName).append("]successfully!").toString());

		// This point is reached only when deleteUser returned true.
		apiResponse.setCode(0);
		apiResponse.setDescription(new StringBuilder().append("管理员删除用户：[").append(
				userName).append("] 成功!").toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.api.v5.IAPIProcessor#getServiceName()
	 */
	public String getServiceName() throws IdMException {

		return NAME;
	}
}
