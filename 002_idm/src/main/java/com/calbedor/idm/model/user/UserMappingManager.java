/*
 * Keeps each user's account name inside each collaborating application. Lookups and counts go
 * through one private HQL list helper, while writes and deletes use the database accessor. The
 * variants that return a boolean or null log the failure and swallow the exception; the throwing
 * variants leave failures to the caller. The app is resolved by name through the app manager
 * before a mapping is written.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用户在协作应用中的账号(UserMapping): IDS用户名与应用系统用户名的对应.
 */
public class UserMappingManager {

	private static final Logger LOG = Logger.getLogger(UserMappingManager.class);

	private final IDSContext idsCtx;

	public UserMappingManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public UserMapping findMapping(String userName, String coAppName) throws IdMException {
		List mappings = list(userName, coAppName, null);
		// When several rows match, the first is taken. An empty list gives null.
		return mappings.isEmpty() ? null : (UserMapping) mappings.get(0);
	}

	/** 应用系统用户名, 没有映射或查找失败时为null */
	public String findCoUserName(String userName, String coAppName) {
		try {
			UserMapping mapping = findMapping(userName, coAppName);
			return mapping == null ? null : mapping.getCoUserName();
		} catch (IdMException e) {
			LOG.error("fail to find the mapping of user [" + userName + "] in " + coAppName, e);
			return null;
		}
	}

	/** 添加或修改映射; 失败时返回false */
	public boolean addUserMapping(String userName, String coAppName, String coUserName) {
		try {
			return addUserMapping(userName, coAppName, coUserName, null);
		} catch (IdMException e) {
			LOG.error("fail to map user [" + userName + "] to [" + coUserName + "] of " + coAppName, e);
			return false;
		}
	}

	/** 添加或修改映射; type为映射方式, 为空时传递应用系统用户名. 应用不存在时返回false */
	public boolean addUserMapping(String userName, String coAppName, String coUserName, String type)
			throws IdMException {
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null) {
			return false;
		}
		UserMapping mapping = findMapping(userName, coAppName);
		// A new mapping gets the user name, app id and access flag set once. An existing one keeps
		// those values and only has its app name, account name and type rewritten.
		boolean isNew = mapping == null;
		if (isNew) {
			mapping = new UserMapping();
			mapping.setUserName(userName);
			mapping.setCoAppId(coApp.getCoAppId());
			mapping.setAccessible(true);
		}
		mapping.setCoAppName(coAppName);
		mapping.setCoUserName(coUserName);
		// A null type falls back to the default mapping-type constant.
		mapping.setType(type == null ? UserMapping.MAPPING_TYPE_COUSERNAME : type);
		if (isNew) {
			idsCtx.getDbAccessor().save(mapping);
		} else {
			idsCtx.getDbAccessor().update(mapping);
		}
		return true;
	}

	/** 删除用户在应用中的映射; 映射不存在时返回false */
	public boolean delete(String userName, int coAppId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", userName);
		params.put("coAppId", coAppId);
		// Deletes by app id, not app name. true means at least one row was removed.
		return idsCtx.getDbAccessor().execute(UserMapping.class,
				"delete from UserMapping where userName = :userName and coAppId = :coAppId", params) > 0;
	}

	/** 符合条件(为null的条件不限)的映射数 */
	public int total(String userName, String coAppName, String coUserName) throws IdMException {
		// Counts by loading every matching row and taking the list size.
		return list(userName, coAppName, coUserName).size();
	}

	private List list(String userName, String coAppName, String coUserName) throws IdMException {
		Map<String, Object> params = new HashMap<String, Object>();
		// The 1 = 1 base lets each non-null filter be appended with " and ". For example, only
		// coAppName set gives "from UserMapping where 1 = 1 and coAppName = :coAppName".
		StringBuilder hql = new StringBuilder("from UserMapping where 1 = 1");
		String[] names = { "userName", "coAppName", "coUserName" };
		String[] values = { userName, coAppName, coUserName };
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				hql.append(" and ").append(names[i]).append(" = :").append(names[i]);
				params.put(names[i], values[i]);
			}
		}
		List mappings = idsCtx.getDbAccessor().listHQLQuery(hql.toString(), params);
		// A null result from the accessor means the query failed, and it becomes an exception.
		if (mappings == null) {
			throw new IdMException("fail to list user mappings by " + params);
		}
		return mappings;
	}
}
