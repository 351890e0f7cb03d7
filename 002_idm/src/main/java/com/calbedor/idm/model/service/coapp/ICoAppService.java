/*
 * Service contract for collaborating applications. It covers lookups by name, display name or
 * search filter; the applications a given user may manage; operation records and reminders; JSON
 * listings for agents; and the checks that let one federated IDS act as a client of another using
 * qualified name, appKey and appSecret.
 */
package com.calbedor.idm.model.service.coapp;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppOperation;
import com.calbedor.idm.data.bo.Reminder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.Collection;
import java.util.List;

/**
 * 协作应用服务: 协作应用的查询, 联邦IDS客户端的校验及供代理使用的应用信息.
 */
public interface ICoAppService {

	CoApp findCoAppByName(String coAppName) throws IdMException;

	CoApp findCoAppByDisName(String disName) throws IdMException;

	/** 按条件查找的第一个协作应用, 没有时为null */
	CoApp findCoApp(SearchFilter sf) throws IdMException;

	/**
	 * Returns a raw Collection, so callers must cast its elements themselves.
	 */
	Collection getAllCoApps() throws IdMException;

	/** 用户可管理的协作应用: 超级管理员为全部, 其他用户为其作为管理员的应用 */
	List<CoApp> listCoAppsUnderControl(User user) throws IdMException;

	List<CoAppOperation> listByCoApp(CoApp coApp) throws IdMException;

	void addReminder(Reminder reminder) throws IdMException;

	/** 用户可访问的协作应用信息(JSON数组), 按startPos和maxResult分页 */
	String BuildCoAppInfoAsJSON(String userName, String agentName, String appName, int startPos, int maxResult)
			throws IdMException;

	/** 协作应用的名称、显示名、地址和类型(JSON数组); currentAppName标出当前应用 */
	String BuildAllowedCoAppInfoAsJSON(List coApps, String currentAppName) throws IdMException;

	/** 按appKey(clientId)查找通过审核且在有效期内的联邦客户端 */
	CoApp findAvailableFederatedClient(String clientId) throws IdMException;

	CoApp findFederatedIDSClient(String qualifiedName) throws IdMException;

	/** 校验请求方联邦IDS的qualifiedName、appKey和appSecret */
	boolean validateFederatedClient(CoApp coApp) throws IdMException;

	/**
	 * Children of this IDS in the federation, as opposed to the root-side listing below that
	 * leaves out the requesting client.
	 */
	List<CoApp> listFederatedChildren() throws IdMException;

	/** 除请求方外的全部联邦IDS客户端 */
	List<CoApp> listFederatedIDSClientFromRoot(CoApp acceptCoApp) throws IdMException;
}
