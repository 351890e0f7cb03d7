/*
 * Serves "findUserByFilter". It finds exactly one user matching the equality conditions in the
 * "searcherFilter" parameter and returns that user with the attributes the calling co-app may read
 * through the API, plus the user's group ids. The filter text is parsed into a map by
 * StringHelper.String2Map and turned into a SearchFilter, with blank values skipped. No match
 * gives -9999, several matches give 1038, and an IdMException from the search is reported as -6.
 * Results go into the response properties under "user" and "groupIdsStr", not into a code and
 * description.
 */
package com.calbedor.idm.api.v5.user;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管控中心根据搜索条件查找用户
 *
 */
public class FindUserByFilterProcessor implements IAPIProcessor {

	private static final Logger LOG = Logger.getLogger(FindUserByFilterProcessor.class);

	private IDSContext idsCtx;
	
	private static final String NAME = "findUserByFilter";

	public FindUserByFilterProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

    /**
     * 入口方法
     * <p>Title: process</p>
     * @param apiRequest
     * 			http请求
     * @param apiResponse
     * 			http返回
     * @throws IdMException
     * 			1、"查询条件不允许为空！"
     * 			2、“查询的属性不存在！”
     * 			3、根据条件查询用户对象不唯一=="根据条件查询用户对象不唯一！"
     * 			4、未查询到用户
     */
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		// The calling co-app decides below which user attributes are listed for the response.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		
		/* 获取搜索条件filter，验证并构造 */
		String searcherFilterStr = (String) apiRequest.getParameter("searcherFilter", "");
		// Only an empty string is rejected here. A non-empty filter whose values are all blank
		// still produces an empty SearchFilter that is passed to the search.
		if(StringHelper.isEmpty(searcherFilterStr)){
			LOG.info("查询条件["+searcherFilterStr+"]为空！");
			throw new IdMException(-6, "查询条件不允许为空！");			
		}
		
		//将Filter条件map构造为searchFilter
		SearchFilter searchFilter = buildSearchFilter(searcherFilterStr);
		
		//根据 searchFilter 进行查询
		List<User> users = null;
		try{
			users = idsCtx.getServiceContext().getUserService().findByFilter(searchFilter);
		}catch(IdMException ie){
			// Any IdMException from the search is reported as an unknown attribute, whatever its
			// actual code.
			throw new IdMException(-6, "查询的属性不存在！");
		}
		
		if(users == null || users.size() == 0){
			// A null or empty result is reported with code -9999 and an empty description.
			throw new IdMException(-9999, "");
		}
		/* 查询到多个用户 */
		if(users.size() > 1){
			LOG.info("find user by searcherFilter ["+searcherFilterStr+"] is not unquine，so throw new exception!");
			throw new IdMException(1038, "根据条件查询用户对象不唯一！");
		}
		
		User user = users.get(0);
		String groupIdsStr = idsCtx.getServiceContext().getGroupService().getGroupIdsAsString(user);
		// 获取用户属性
		List<CustomField> allowedAttributeList = (List<CustomField>)idsCtx
				.getUserGatewayManager().listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);

		// The user is keyed to its readable field list, so the single "user" property carries
		// both.
		Map<User, List<CustomField>> userInfos = new HashMap<User, List<CustomField>>();
		userInfos.put(user, allowedAttributeList);
		Map<String,Object> properties = new HashMap<String, Object>();
		properties.put("user", userInfos);
		properties.put("groupIdsStr", groupIdsStr);
		apiResponse.setProperties(properties);
	}
	
    /**
     * 
     * <p>Title: buildSearchFilter</p>
     * <p>Description: 构造SearcherFilter，忽略空值条件</p>
     * @param searcherFilterStr
     * @return
     */
	private SearchFilter buildSearchFilter(String searcherFilterStr){
		// Each entry with a non-blank value becomes one equality condition. Entries whose value is
		// null, or whose toString is empty, are dropped, so a map {name=x, mail=""} yields only
		// the condition name=x.
		SearchFilter sf = new SearchFilter();
		Map<String, Object> searcherFilterAsMap = StringHelper.String2Map(searcherFilterStr);
		for (String key : searcherFilterAsMap.keySet()) {
			Object value = searcherFilterAsMap.get(key);
			if(value == null || StringHelper.isEmpty(value.toString())) {
				continue;
			}
			sf.addEqCondition(key, value);
		}
		return sf;
	} 

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
