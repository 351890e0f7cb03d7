package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * Applies an app's user template to users and stores templates per app or holder.
 */
public interface IUserTemplateService {

	/**
	 * @param u
	 * @param coApp
	 */
	User templateUser(User u, CoApp coApp) throws IdMException;

	/**
	 * @param u
	 * @param coApp
	 */
	void buildRelationshipForUser(User u, CoApp coApp) throws IdMException;

	/**
	 * @param modelType
	 * @param fieldName
	 * @param app
	 * @return
	 */
	String getValueDesc(String modelType, String fieldName,  CoApp app) throws IdMException;

	/**
	 * @param userTemplate
	 * @param coApp
	 * @param operationParameter 
	 * @throws IdMException 
	 */
	void saveUserTemplate(UserTemplate userTemplate, CoApp coApp, RequestContext operationParameter) throws IdMException;

	/**
	 * Looks up the template belonging to the given holder.
	 */
	UserTemplate get(IUserTemplateHolder app) throws IdMException;
}
