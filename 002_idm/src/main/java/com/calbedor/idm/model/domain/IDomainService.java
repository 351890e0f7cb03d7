/*
 * Contract for the domains that users and co-apps belong to. It covers lookup by name, the user's
 * domain with a default fallback, assignment and confirmation. The access check throws instead of
 * returning false.
 */
package com.calbedor.idm.model.domain;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * 域服务: 用户和协作应用所属的域.
 */
public interface IDomainService {

	Domain find(String domainName) throws IdMException;

	/** 用户所属的域; 未分配时为默认域 */
	Domain getDomain(User user) throws IdMException;

	void assign(User user, String domainName) throws IdMException;

	void assign(CoApp coApp, String domainName) throws IdMException;

	/** 确认用户属于该域 */
	void confirm(User user, Domain domain) throws IdMException;

	/** 用户与应用在域上是否有绑定关系; 没有时抛出IdMException */
	boolean canAccess(User user, CoApp coApp) throws IdMException;

	/** 域这一概念的显示名 */
	String getDomainMetaName();
}
