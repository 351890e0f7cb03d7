/*
 * Records a link between an IDS user and that user's name in a collaborating app through the
 * user-mapping manager, and reports code 0 with a success description. When addUserMapping returns
 * false, an error is logged and an IdMException with code -4 is thrown instead.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class AddUserMappingProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger LOG = Logger
			.getLogger(AddUserMappingProcessor.class);

	private static final String NAME = "addMapping";

	public AddUserMappingProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// All three parameters default to null rather than "" and are passed on without any check
		// here.
		String userName = apiRequest.getParameter("userName", null);
		String coAppName = apiRequest.getParameter("coAppName",
				null);
		String coUserName = apiRequest.getParameter("coUserName",
				null);
		if (LOG.isDebugEnabled()) {

			LOG.debug(new StringBuilder(
					"manager add user and coApp mapping,userName=[")
					.append(userName).append("],coAppName=[").append(coAppName)
					.append("],coUserName=[").append(coUserName).append("]!")
					.toString());
		}
		// Only the boolean result drives the failure branch; an exception thrown by addUserMapping
		// propagates unchanged and skips the error log below.
		if (!idsCtx.getUserMappingManager().addUserMapping(userName, coAppName,
				coUserName)) {
			LOG.error(new StringBuilder("add ").append('[').append(userName)
					.append(']').append(" and ").append('[').append(coAppName)
					.append(']').append(" mapping happen exception!")
					.toString());
			throw new IdMException(-4,
					new StringBuilder("用户[").append(userName).append("]与协作应用[")
							.append(coAppName).append("]信息的映射关系添加失败！")
							.toString());
		}
		LOG.info(new StringBuilder(
				"manager add user mapping successfully!userName=[")
				.append(userName).append("],coAppName=[").append(coAppName)
				.append("],coUsername=[").append(coUserName).append("]!")
				.toString());
		apiResponse.setCode(0);
		apiResponse.setDescription(new StringBuilder("用户[").append(userName)
				.append("]与协作应用[").append(coAppName).append("]信息的映射关系添加成功！")
				.toString());
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
