/*
 * Reads groups and users from one user source. It receives its source and the source manager
 * through setters and has a start method. Paged user queries take either a SearchFilter or a
 * likeMode flag with an attribute map, start position and page size. The group variants can
 * include subgroups.
 */
package com.calbedor.idm.model.usersource.accessor;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.usersource.IUserSourceManager;

import java.util.Map;

/**
 * 用户源搜索器: 读取一个(外部)用户源中的组织与用户.
 */
public interface IUserSourceAccessor {

	void setUserSource(UserSource userSource);

	void setSourceManager(IUserSourceManager sourceManager);

	void start() throws IdMException;

	Group findGroup(String groupNameOrDn) throws IdMException;

	PagedList pagedUser(SearchFilter sf) throws IdMException;

	PagedList pagedUsersByGroup(Group group, SearchFilter sf, boolean includeSubGroups) throws IdMException;

	/** userParams: 属性名到值; likeMode时按模糊匹配 */
	PagedList searchSourceUsers(boolean likeMode, Map userParams, int startPos, int maxResults) throws IdMException;

	PagedList searchUsersByGroup(Group group, boolean likeMode, Map userParams, boolean includeSubGroups, int startPos,
			int maxResults) throws IdMException;
}
