/*
 * Contract for storing and querying per-user restriction policies. This includes the IP-binding
 * lookups that map an address back to a user and the per-co-app authentication method.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRestrictionPolicy;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户访问限制策略: 按operatorType区分, 如ALLOWUSERLOGININDATE(在有效期内访问应用)、
 * USERBINDIP(policyContent为绑定的IP, 从该IP访问即以该用户登录)、USERCOAPPAUTHBY(policyContent为用户访问该应用的认证方式).
 */
public interface IUserRestrictionPolicyService {

	/**
	 * Returns the policies matching the filter as a raw list.
	 */
	List list(SearchFilter sf) throws IdMException;

	/** 是否已有同一用户、类型、应用及有效期的策略 */
	boolean exist(UserRestrictionPolicy policy) throws IdMException;

	void addPolicy(UserRestrictionPolicy policy) throws IdMException;

	/**
	 * Checks whether any user is bound to the address; findUserByBindedIpAddress returns that
	 * user.
	 */
	boolean isBindedUserIpAddress(String ipAddress) throws IdMException;

	User findUserByBindedIpAddress(String ipAddress) throws IdMException;

	/** 用户访问应用的认证方式(如userAuthNeedCA), 没有策略时为null */
	String getUserCoappAuthBy(User user, CoApp coApp) throws IdMException;
}
