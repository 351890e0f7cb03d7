/*
 * Serves a paged user query that either searches a group or resolves an explicit
 * semicolon-separated list of user names. process reads and normalizes the paging and filter
 * parameters, builds search items from the filter string and looks up the operator user once. A
 * non-empty qUserNames sends control to searchUsersByQUserNames; otherwise the user search service
 * pages through the group. Both paths end in buildAPIResponse, which writes the page, requesting
 * CoApp, paging values and total into the response properties.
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
import com.calbedor.idm.model.service.user.SearchItem;
import com.calbedor.idm.model.service.user.SearchItems;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 类名称：QPagedUsersByFilterProcessor
 * 类功能描述：根据过滤条件查找分页用户，可根据指定组过滤
 * 
 * 参数说明：
 * 1)groupName -- 组英文名称，默认为EveryOne
 * 2)userName -- 当前操作用户
 * 3)includeAllSubGroups--是否包含子组下的用户数据
 * 4)searchFilters--搜索条件
 * 5)qUserNames--一组UserName，以分号分隔，如果该参数不为空，则会根据该组用户名称，
 * 直接查询对应用户，并忽略groupName和includeAllSubGroups
 * 6)startPos--开始位置
 * 7)pageSize--每页数量
 * 
 * 输出格式：
 * users      当前页的用户集合
 * coApp      请求的应用
 * startPos   开始位置
 * maxResult  每页数量
 * total      用户总数
 */
public class QPagedUsersByFilterProcessor implements IAPIProcessor{
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(QPagedUsersByFilterProcessor.class);
	private static final String NAME = "qPagedUsersByFilter";

	/**
	 * The context supplies the user manager, the CoApp manager and the service context that every
	 * lookup in this processor goes through.
	 */
	public QPagedUsersByFilterProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	@SuppressWarnings({ "rawtypes" })
	public void process(IAPIRequest apiRequest,IAPIResponse apiResponse)
			throws IdMException {
		String searchFilters = apiRequest.getParameter("searchFilters", null);  //过滤条件
		// Every "%" in the filter string becomes "-" before search items are built, and both
		// search paths use this replaced string.
		searchFilters = StringHelper.replaceStr(searchFilters, "%","-");
		int startPos = apiRequest.getParameterAsInt("startPos", 0);
		int maxResult = apiRequest.getParameterAsInt("pageSize", 15);
		String userName = apiRequest.getParameter("userName", "admin");
		String groupName = apiRequest.getParameter("groupName", "EveryOne");
		boolean includeAllSubGroups = apiRequest.getParameterAsBoolean("includeAllSubGroups", true);
        String qUserNames = apiRequest.getParameter("qUserNames", "");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("searchFilter:" + searchFilters 
					+ ",startPos:" + startPos + ",maxResult:" + maxResult +", userName["+userName+"], groupName["+groupName+"]" 
					+ ", includeAllSubGroups["+includeAllSubGroups+"], qUserNames["+qUserNames+"]");  
		}
		
		// A pageSize of zero or less falls back to 15 and a negative startPos to 0, for example 0
		// and -3 become 15 and 0. This runs before the branch, so the name-list window also uses
		// the corrected values.
		if(maxResult <= 0){
			maxResult = 15;
		}
		if(startPos < 0){
			startPos = 0;
		}
		
		SearchItems sts = SearchItems.buildSearchItems(searchFilters);
		
		// The operator is resolved before branching because both search paths pass it to the user
		// services.
		User operatorUser = this.idsCtx.getUserManager().findByName(userName, "ids_internal");
		// When qUserNames is present, groupName and includeAllSubGroups are ignored.
		if(!StringHelper.isEmpty(qUserNames)){
			searchUsersByQUserNames(apiRequest, apiResponse, searchFilters,
                    startPos, maxResult, qUserNames, sts, operatorUser);
			return;
		}

		PagedList users = this.idsCtx.getServiceContext().getUserSearchService().pagedUsers(sts, groupName, includeAllSubGroups, "ids_internal", startPos, maxResult, operatorUser, CustomFieldOperationType.OPERATION_TYPE_ADMIN_READ);
		@SuppressWarnings("unchecked")
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(apiRequest.getCoAppName());
		buildAPIResponse(apiResponse, startPos, maxResult, coApp, users.getItems(), users.getItemTotal());
	}
	private void searchUsersByQUserNames(IAPIRequest apiRequest,
			IAPIResponse apiResponse, String searchFilters, int startPos,
			int maxResult, String qUserNames, SearchItems sts, User operatorUser)
			throws IdMException {
		String[] qUserNamesArray = StringHelper.splitAndTrim(qUserNames, ";");
		List<User> userList = new ArrayList<User>();
		// curPos starts at -1 and is incremented before the test, so the first name is position 0.
		// With startPos 2 and maxResult 3, only names at positions 2, 3 and 4 are looked up.
		int curPos = -1;
		for(int i = 0, size = qUserNamesArray.length; i < size; i++){
			String qUserName = qUserNamesArray[i];
			curPos++;
			if(curPos >= startPos && curPos - startPos < maxResult){
				// 每个用户名各自与过滤条件组成一组查询条件
				SearchItems nameSts = SearchItems.buildSearchItems(searchFilters);
				nameSts.addSearchItem(new SearchItem("userName", qUserName, false));
				User resultUser = this.idsCtx.getServiceContext().getUserService().findByNameAndFilter(qUserName, "ids_internal", operatorUser);
				// A name is skipped if no user is found for it. When filters were given, it is
				// also skipped if a one-row search combining the filters with that userName
				// returns a total of zero. Skipped names are not replaced by later ones, so a page
				// can hold fewer than maxResult users.
				if(resultUser == null || !sts.getItems().isEmpty() && this.idsCtx.getServiceContext().getUserSearchService().pagedUsers(nameSts, null, true, "ids_internal", 0, 1, operatorUser, CustomFieldOperationType.OPERATION_TYPE_ADMIN_READ).getItemTotal() == 0){
					if(LOG.isDebugEnabled()){
						LOG.debug("get resultUser[" + resultUser + "] is null by qUserName[" + qUserName+"], operatorUser["+operatorUser+"]");
					}
					continue;
				}
				userList.add(resultUser);
			}
			
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("get userList[" + userList + "] by startPos["+startPos+"], maxResult["+maxResult+"], qUserNames["+qUserNames+"], searchFilters["+searchFilters+"]");
		}
		@SuppressWarnings("unchecked")
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(apiRequest.getCoAppName());
		// The total is the number of split names, counting those that were skipped or not found.
		// For example, "a;b;c" with b missing gives two users and a total of 3.
		buildAPIResponse(apiResponse, startPos, maxResult, coApp, userList, qUserNamesArray.length);
	}
	@SuppressWarnings("unchecked")
	private void buildAPIResponse(IAPIResponse apiResponse, int startPos,
			int maxResult, CoApp coApp, List<User> usersOfOnePage, int total) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("users", usersOfOnePage);
		properties.put("coApp", coApp);
		properties.put("startPos", startPos);
		properties.put("maxResult", maxResult);
		properties.put("total", total);
		//for debug
		if (LOG.isDebugEnabled()) {
			LOG.debug("get usersOfOnePage["+usersOfOnePage+"], startPos["+startPos+"], maxResult["+maxResult+"], total["+total+"], coApp["+coApp+"]");
		}
		apiResponse.setProperties(properties);
	}
	public String getServiceName() throws IdMException {
		return QPagedUsersByFilterProcessor.NAME;
	}
}
