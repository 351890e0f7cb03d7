/*
 * Template handler that changes nothing itself. It inherits default filling and validation from
 * the abstract base, returns the user unchanged from generateDinamicUser and handleHistory, and
 * gives an empty description for every key.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * 
 * <b>Description</b>
 * <br>空的模板处理类
 *
 */
public class EmptyUserTemplateHandler extends AbstractUserTemplateHandler {

	/**
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#generateDinamicUser(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public User generateDinamicUser(User user, CoApp coAPp) throws IdMException {
		return user;
	}

	/**
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#getValueDesc(java.lang.String, java.lang.String)
	 */
	@Override
	public String getValueDesc(String modelType, String key) throws IdMException {
		// An empty string rather than null is returned, so callers always get a non-null
		// description.
		return "";
	}

	/**
	 * @see com.calbedor.idm.model.service.user.AbstractUserTemplateHandler#handleHistory(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public User handleHistory(User user, CoApp coApp) throws IdMException {
		return user;
	}
}
