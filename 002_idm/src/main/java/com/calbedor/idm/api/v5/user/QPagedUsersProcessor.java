/*
 * Returns one page of users matching optional name, email and group filters to a co-app. process
 * turns the filter parameters into a "field:op:value" string and parses it into SearchItems. It
 * runs the paged search as a newly created admin user, scoped to the named group and, by default,
 * its subgroups. The page is then rebuilt with the adjusted page size and stored with the co-app
 * and the total in the response properties.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.SearchItems;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 分页查找用户
 * 参数说明：
 * 1)pageIndex--当前页码，从0页开始
 * 2)pageSize--每页数量
 * 可选的过滤参数：nickName、email、groupName、userName，
 * isLikeSearch为true时使用like匹配，否则使用=匹配；
 * includeAllSubGroups--是否包含子组下的用户数据
 * 
 * 输出结果：
 * users      当前页的用户集合
 * coApp      请求的应用
 * startPos   当前页码
 * maxResult  每页数量
 * total      用户总数
 */
public class QPagedUsersProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(QPagedUsersProcessor.class);
	private static final String NAME = "qPagedUsers";

	public QPagedUsersProcessor(final IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	@SuppressWarnings("unchecked")
	public void process(IAPIRequest request, IAPIResponse response)
			throws IdMException {
		int pageIndex = request.getParameterAsInt("pageIndex", 0); // 页起始位置
		int pageSize = request.getParameterAsInt("pageSize", 15);

		String groupName = request.getParameter("groupName", null);
		String userName = request.getParameter("userName", null);
		String nickName = request.getParameter("nickName", null);
		String email = request.getParameter("email", null);
		boolean isLikeSearch = request.getParameterAsBoolean("isLikeSearch", false);
		boolean includeAllSubGroups = request.getParameterAsBoolean("includeAllSubGroups", true);
		// isLikeSearch only chooses the operator word, and no wildcard characters are added to the
		// values here.
		String op = isLikeSearch ? "like" : "=";
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("pageIndex:" + pageIndex + ",pageSize:" + pageSize);
		}

		// A zero or negative size becomes 20, not the default of 15 that is used when the
		// parameter is absent.
		if (pageSize <= 0) {
			pageSize = 20;
		}
		// Each present filter adds "name:op:value;". For example, nickName "bob" with isLikeSearch
		// true gives "nickName:like:bob;". userName is appended last without a trailing ";", and
		// with no filters the string stays empty.
		String searchFilters = "";
		if(!StringHelper.isEmpty(nickName)){
			searchFilters += "nickName:"+op+":"+nickName+";";
		}
		
		if(!StringHelper.isEmpty(email)){
			searchFilters+="email:"+op+":"+email+";";
		}
		if(!StringHelper.isEmpty(groupName)){
			searchFilters += "groupName:"+op+":"+groupName+";";
		}
		if(!StringHelper.isEmpty(userName)){
			searchFilters +="userName:"+op+":"+userName;
		}
		SearchItems sts = SearchItems.buildSearchItems(searchFilters);
		// groupName is used both as a filter item and as the group scope of the search, and fields
		// are read with API-read rights.
		PagedList users = this.idsCtx.getServiceContext().getUserSearchService().pagedUsers(sts, groupName, includeAllSubGroups, "ids_internal", pageIndex, pageSize, UserCreator.createNewAdminUser(), CustomFieldOperationType.OPERATION_TYPE_API_READ);
		
		List userList = new ArrayList();
		User user = null;
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(request.getCoAppName());
		// Every item is cast to User while it is copied, so an item of another type throws
		// ClassCastException.
		for(Object obj : users.getItems()){
			user = (User)obj;
			userList.add(user);
		}
		// The rebuilt list keeps the search's current page and total but uses the adjusted
		// pageSize.
		users = new PagedList(users.getCurrPage(), pageSize, users.getItemTotal(),userList);
		
		List<User> usersOfOnePage = users.getItems();

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("users", usersOfOnePage);
		properties.put("coApp", coApp);
		properties.put("startPos", pageIndex);
		properties.put("maxResult", pageSize);
		properties.put("total", users.getItemTotal());
		response.setProperties(properties);
	}

	public String getServiceName() throws IdMException {
		return QPagedUsersProcessor.NAME;
	}
}
