/*
 * Serves one page of currently logged-in users, optionally narrowed to one registered
 * co-application. The request gives a co-app name, a start offset and a page size. A non-empty
 * co-app name that is not registered is rejected with code 404, and a page size of exactly 0
 * becomes 10. The session manager returns the page, and each user on it is passed through the user
 * gateway filter for the co-app under the API read operation type. The filtered users are returned
 * with the paging values and this page's item count under response code 0.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 分页获取所有已登录账号
 */
public class PagedLoginUserProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(PagedLoginUserProcessor.class);
	private final static String NAME = "pagedLoginUsers";

	public PagedLoginUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		// The defaults 0 and 20 are passed to getParameterAsInt; an explicit pageSize of 0 is
		// handled separately further down.
		int startPos = apiRequest.getParameterAsInt("startPos", 0);
		int maxResult = apiRequest.getParameterAsInt("pageSize", 20);
		if (LOG.isDebugEnabled()) {
			LOG.debug("[HTTP SSO SERVICE] serviceName:" + "coAppName：" + coAppName + ",startPos：" + startPos + ",maxResult:" + maxResult);
		}

		if (StringHelper.isEmpty(coAppName)) {
			LOG.debug("get coAppName[" + coAppName + "] is empty, so paged all loginUsers on ids!");
		}

		// The lookup runs even for an empty name, and in that case a null coApp is accepted and
		// passed on, which the debug message above describes as paging all logged-in users.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (!StringHelper.isEmpty(coAppName) && (coApp == null)) {
			LOG.error("[HTTP SSO SERVICE]coAppName[" + coAppName + "]is not registered in ids server!");
			throw new IdMException(404, "协作应用名称[ " + coAppName + "]在IDS身份服务器未注册！");
		}

		// Only exactly 0 is replaced, so pageSize=0 gives maxResult 10, while a negative pageSize
		// reaches findLoginedUsers unchanged.
		if (maxResult == 0) {
			LOG.debug("get maxResult[" + maxResult + "] is 0, so use maxResult as 10 instead!");
			maxResult = 10;
		}

		PagedList pagedListLoginUsers = idsCtx.getSSOSessionManager().findLoginedUsers(coApp, startPos, maxResult);
		int total = pagedListLoginUsers.getThisPageTotal();
		List<User> users = new ArrayList<User>();
		// getPageTotal() only decides whether the loop runs; the loop reads getThisPageTotal()
		// items from getItems(), so that count must not exceed the item list's size.
		if ((pagedListLoginUsers != null) && (pagedListLoginUsers.getPageTotal() > 0)) {
			for (int i = 0; i < total; i++) {
				User user = (User) pagedListLoginUsers.getItems().get(i);
				// Each user is replaced by the gateway's filtered result for this coApp and the
				// API read operation before it goes into the response.
				User filtedUser = this.idsCtx.getUserGatewayManager().filter(user, coApp,
						CustomFieldOperationType.OPERATION_TYPE_API_READ);
				users.add(filtedUser);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("get paged users[" + users + "] by coApp[" + coApp + "], startPos[" + startPos + "], maxResult[" + maxResult + "]");
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		// Clients must match these keys exactly: "StartPos" is capitalised although the request
		// parameter is startPos, and "total" is the count for this page only.
		properties.put("users", users);
		properties.put("StartPos", startPos);
		properties.put("pageSize", maxResult);
		properties.put("total", total);
		apiResponse.setCode(0);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
