/*
 * Storage contract for users' real-name records: add, update, single lookup by user name, and a
 * filter query that returns the matching list.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户实名信息的存取.
 */
public interface IRealNameAuthenticationManager {

	void add(UserRealNameInfo info) throws IdMException;

	void update(UserRealNameInfo info) throws IdMException;

	UserRealNameInfo find(String userName) throws IdMException;

	/** 按条件查找的实名信息 */
	List<UserRealNameInfo> total(SearchFilter sf) throws IdMException;
}
