/*
 * Storage contract for organisation groups: lookup by name or display name, listing all groups,
 * ancestors or direct children, and add, update and delete by name.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 组织的存取.
 */
public interface IGroupManager {

	Group findGroupByName(String groupName) throws IdMException;

	Group findGroupByGroupDisplayName(String displayName) throws IdMException;

	List listGroups() throws IdMException;

	/** 从根组织起到直接上级组织为止的各级组织 */
	List listParentGroups(Group group) throws IdMException;

	List listSubGroups(Group group) throws IdMException;

	void add(Group group) throws IdMException;

	void update(Group group) throws IdMException;

	/** 删除组织及其用户归属 */
	void delete(String groupName) throws IdMException;
}
