package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * Assigns a user the groups, app access and domain configured in an app's user template.
 */
public interface IUserMappingHandler {

	/**
	 * 下发应用默认值配置的组
	 * @param user
	 * @param coApp
	 * @throws IdMException 
	 */
	void buildUserRelationship(User user, CoApp coApp) throws IdMException;
}
