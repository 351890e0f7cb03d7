/*
 * Handles the reminderDelete call. From the optional uri, userName and coAppName parameters it
 * builds a search filter and bulk-deletes the matching reminders. It then writes an audit log
 * entry with the deleted count and answers code 0 with that count. At least one parameter must be
 * non-empty, otherwise the call fails with -6; a count of -1 becomes -12 and a count of 0 becomes
 * -14.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * <p>Description: 删除待办事项 api</p>
 */


public class DeleteReminderProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	public DeleteReminderProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	private static final Logger LOG = Logger.getLogger(DeleteReminderProcessor.class);
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String uri = apiRequest.getParameter("uri", "");
		String coAppName = apiRequest.getParameter("coAppName", "");
		String userName = apiRequest.getParameter("userName", "");
		if (LOG.isDebugEnabled()) {
			LOG.debug("to delete reminder (uri,userName,coAppName) = (["
					+ uri + "] , [" + userName + "] , [" + coAppName + "])");
		}
		if (StringHelper.isEmpty(uri) && StringHelper.isEmpty(userName)
				&& StringHelper.isEmpty(coAppName)) {
			throw new IdMException(-6,"参数不合法");
		}
		// Each non-empty parameter adds one equality condition; for example, with only userName
		// given, the filter holds a single userName condition.
		SearchFilter sf = new SearchFilter();
		if (StringHelper.isNotEmpty(uri)) {
			sf.addEqCondition("uri", uri);
		}
		if (StringHelper.isNotEmpty(userName)) {
			sf.addEqCondition("userName", userName);
		}
		if (StringHelper.isNotEmpty(coAppName)) {
			sf.addEqCondition("coAppName", coAppName);
		}
		int count = idsCtx.getReminderManager().bulkDeleteReminder(sf);
		if (LOG.isDebugEnabled()) {
			LOG.debug("delete reminder count [" + count
					+ "] , searchFilter = " + sf);
		}
		if (count == -1) {
			throw new IdMException(-12,"未知异常！");
		} else if (count == 0) {
			throw new IdMException(-14,"指定待办事项不存在");
		}
		// The log entry names the request's own calling app, which can differ from the coAppName
		// filter parameter; it is written only after at least one reminder was deleted.
		idsCtx.getLogManager().log("协作应用删除待办事项","",(byte) 3,
				apiRequest.getCoAppName(),
				0,
				"通过协作应用【" + apiRequest.getCoAppName()+"】"
				+ "删除待办事项【" + count + "。删除条件 uri=[" + uri + "] , userName=["
				+ userName + "] , coAppName=[" + coAppName + "]");
		apiResponse.setCode(0);
		apiResponse.setDescription("删除待办事项【" + count + "】个！");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	private static final String NAME = "reminderDelete";
}
