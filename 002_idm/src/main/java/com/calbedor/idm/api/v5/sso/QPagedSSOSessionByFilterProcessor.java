/*
 * Lists SSO sessions one page at a time, narrowed by filters packed into the searchFilters
 * parameter. SearchItems parses that string, and the userName, ssoId, clientIp and coAppName items
 * are read from it, each defaulting to an empty string when not given. After the paging values are
 * clamped, the UI service runs the search. The resulting PagedList goes into the response
 * properties as it is, together with the effective startPos and maxResult.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.SearchItems;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 根据查询条件获取SSO会话列表
 */
public class QPagedSSOSessionByFilterProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(QPagedSSOSessionByFilterProcessor.class);
	private final static String NAME = "qPagedSSOSessionByFilter";

	public QPagedSSOSessionByFilterProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String searchFilters = apiRequest.getParameter("searchFilters", null);
		int startPos = apiRequest.getParameterAsInt("startPos", 0);
		int maxResult = apiRequest.getParameterAsInt("pageSize", 15);
		if (LOG.isDebugEnabled()) {
			LOG.debug("searchFilters" + searchFilters + ",startPos:" + startPos + ",maxResult:" + maxResult);
		}
		SearchItems searchItems = SearchItems.buildSearchItems(searchFilters);
		String userName = searchItems.getSearchItemValue("userName", "");
		String ssoId = searchItems.getSearchItemValue("ssoId", "");
		String clientIp = searchItems.getSearchItemValue("clientIp", "");
		String coAppName = searchItems.getSearchItemValue("coAppName", "");

		// Any non-positive pageSize falls back to 15 and a negative startPos to 0. For example,
		// startPos=-5 with pageSize=0 queries from 0 with 15 rows, and the response echoes these
		// adjusted values.
		if (maxResult <= 0) {
			maxResult = 15;
		}
		if (startPos < 0) {
			startPos = 0;
		}

		PagedList sSoSessions = this.idsCtx.getUIService().findSSOSessions(userName, ssoId, clientIp, coAppName, startPos, maxResult);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("SoSessions", sSoSessions);
		properties.put("startPos", startPos);
		properties.put("maxResult", maxResult);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
