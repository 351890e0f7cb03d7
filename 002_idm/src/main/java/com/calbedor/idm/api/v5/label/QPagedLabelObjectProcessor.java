/*
 * Returns one page of label mappings filtered by object type and label name, with an optional
 * creation-date range. The operator user is resolved by name and handed to the label service
 * together with the filter and request context. Paging values are normalized first. A null or
 * empty result ends the request with an IdMException. Otherwise the response carries code 0 and
 * page counters plus the mapped items as properties.
 */
package com.calbedor.idm.api.v5.label;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <b>功能：</b>v5 api接口分页查询标签映射的对象 type=qPagedLabelObject
 */

public class QPagedLabelObjectProcessor implements IAPIProcessor {

	private static final Logger logger = Logger
			.getLogger(QPagedLabelObjectProcessor.class);

	private IDSContext idsCtx; // 业务上下文

	private static final String NAME = "qPagedLabelObject";

	public QPagedLabelObjectProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String objectType = apiRequest.getParameter("objectType", "User");
		if (StringHelper.isEmpty(objectType)) {
			logger
					.error("query object of label failed , because objectType is emtpy !");
			throw new IdMException(-6, "对象类型不允许为空!");
		}

		String labelName = apiRequest.getParameter("labelName", "");

		// 获取操作者 也就是查询者
		String operatorUser = apiRequest.getParameter("operatorUser", "admin");

		if (StringHelper.isEmpty(labelName)) {
			logger
					.error("query object of label failed , because labelName is empty !");
			throw new IdMException(-6, "标签名不允许为空!");
		}

		int startPos = apiRequest.getParameterAsInt("startPos", 0);
		int maxResult = apiRequest.getParameterAsInt("maxResult", 20);

		if (logger.isDebugEnabled()) {
			logger
					.debug("startPos,maxRuslt,objectType,labelName=(" + startPos+","+maxResult +","+objectType+","+labelName+")");
		}
		
		// A negative start is moved to 0, and a zero or negative page size falls back to 20.
		if (startPos < 0) {
			startPos = 0;
		}
		if (maxResult <= 0) {
			maxResult = 20;
		}
		if (maxResult > 5000) {
			maxResult = 200;
		}

		// Both bounds are compared with -1 below, which counts as "not given". Only endTime=1000
		// gives createDate <= 1000, only startTime gives >=, and both give a between condition.
		long startTime = StringHelper.parseLong(apiRequest.getParameter(
				"startTime", ""));
		long endTime = StringHelper.parseLong(apiRequest.getParameter(
				"endTime", ""));

		SearchFilter sf = SearchFilter.newSearchFilter(startPos, maxResult);
		sf.addEqCondition("objectType", objectType);
		sf.addEqCondition("labelName", labelName);

		if (startTime == -1 && endTime != -1) {
			sf.addCondition("<=", "createDate", Long.valueOf(endTime));
		}
		if (startTime != -1 && endTime == -1) {
			sf.addCondition(">=", "createDate", Long.valueOf(startTime));
		}
		if (startTime != -1 && endTime != -1) {
			sf.addBetweenCondition("createDate", Long.valueOf(startTime), Long.valueOf(endTime));
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Qpaged object of label by sf [" + sf + "]");
		}

		RequestContext requestContext =apiRequest.getAPIRequestContext();
		// The user is looked up with a null second argument and passed on as the querying user.
		User user = this.idsCtx.getServiceContext().getUserService().findByName(operatorUser,null);

		PagedList pl = this.idsCtx.getServiceContext().getLabelService().pagedLabelMappings(user,sf,requestContext);

		// An empty page is reported as error -9999 rather than as an empty list.
		if (pl == null || pl.getItemTotal() == 0) {
			throw new IdMException(-9999,"没有满足条件的数据");
		}

		apiResponse.setCode(0);

		Map<String, Object> properties = new HashMap<String, Object>();
		// Page counters come straight from the PagedList so the caller can request further pages
		// with startPos.
		properties.put("currPage", pl.getCurrPage());
		properties.put("totalPage", pl.getPageTotal());
		properties.put("totalRecord", pl.getItemTotal());
		//只返回对象的列表
		properties.put("labelObjects", pl.getItems());

		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
