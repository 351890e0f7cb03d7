/*
 * Turns a job's stored URL path rows into UserFleeRateData. format first fetches the job's
 * distinct non-empty referUrl values and binds each one as a named parameter referUrl0, referUrl1
 * and so on. It then loads the job's rows whose referUrl is among them. Rows are grouped under the
 * Base64-encoded refer URL and title, and each group collects entries of encoded destination URL
 * and count. start must run first, because it supplies the database accessor.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.dev4.jdk16.utils.Base64Util;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationUrlPathResult;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IFormattedData;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserOperationFleeRateFormatter implements IUserOperationAnalysisResultFormatter {
	private IDBAccessor dbAccessor;
	private static final Logger logger = Logger.getLogger(UserOperationFleeRateFormatter.class);

	@Override
	public void start(IDSContext idsContext) {
		this.dbAccessor = idsContext.getDbAccessor();
	}

	@Override
	public void stop() {

	}

	@Override
	public IFormattedData format(UserOperationAnalysisResult analysisResult) {
		String jobName = analysisResult.getName();
		Map<Object, Object> map = new HashMap<>();
		UserFleeRateData result = new UserFleeRateData(jobName);
		PagedList referUrls = null;
		String referUrlStr = "";
		Map<String, Object> jobParams = new HashMap<>();
		jobParams.put("jobName", jobName);
		// This is a copy, so the referUrlN parameters go only to the second query and jobParams
		// stays the first query's parameter set.
		Map<String, Object> queryParams = new HashMap<>(jobParams);
		try {
			// Passes 0 and 100 as the paging arguments, so only that one page of distinct refer
			// URLs is used.
			referUrls = dbAccessor.pagedHQLQuery(
					"select distinct(referUrl) from UserOperationUrlPathResult where jobName = :jobName and referUrl is not null and referUrl!=''",
					jobParams, 0, 100);
			if (referUrls == null) {
				// A null page returns before setMap is called, so the result keeps the empty map
				// that UserFleeRateData starts with.
				return result;// 如果为空直接返回空result
			}
			int index = 0;
			for (Object referUrl : referUrls.getItems()) {
				referUrlStr = referUrlStr + ",:referUrl" + index;
				queryParams.put("referUrl" + index, referUrl.toString());
				index++;
			}
			// Drops the leading comma, so ,:referUrl0,:referUrl1 becomes :referUrl0,:referUrl1.
			// With no items the string is empty, substring throws, and the catch below logs the
			// exception.
			referUrlStr = referUrlStr.substring(1);// 删除逗号
		} catch (Throwable e) {
			logger.error(new StringBuilder("failed to get top 5 referUrls by dbAccessor[").append(dbAccessor).append("]").toString(), e);
		}
		try {
			List list = dbAccessor.listHQLQuery(
					"from UserOperationUrlPathResult where jobName = :jobName and referUrl in(" + referUrlStr + ")", queryParams);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					UserOperationUrlPathResult userOperationUrlPathResult = (UserOperationUrlPathResult) list.get(i);
					String referUrl = userOperationUrlPathResult.getReferUrl();
					String title = userOperationUrlPathResult.getTitle();

					// Each row appends ;encodedOperateUrl_count to its group. Two rows with the
					// same refer and title and counts 3 and 1 therefore yield ;A_3;B_1, and the
					// render strips that leading semicolon.
					Object operateUrls = map.get(Base64Util.encode(referUrl) + "_" + Base64Util.encode(title));
					if (operateUrls == null) {
						operateUrls = "";
					}
					operateUrls = operateUrls + ";" + Base64Util.encode(userOperationUrlPathResult.getOperateUrl()) + "_" + userOperationUrlPathResult.getCount();
					map.put(Base64Util.encode(referUrl) + "_" + Base64Util.encode(title), operateUrls);
					// addKey ignores repeats, so each group key is listed once even though every
					// row in the group calls it.
					result.addKey(Base64Util.encode(referUrl) + "_" + Base64Util.encode(title));
				}
			}
		} catch (Throwable e) {
			logger.error(new StringBuilder("error while get result from db by [").append(dbAccessor).append("]").toString(), e);
		}
		// The map is attached even after a failure, so the caller receives whatever groups were
		// built before it.
		result.setMap(map);
		return result;
	}

}
