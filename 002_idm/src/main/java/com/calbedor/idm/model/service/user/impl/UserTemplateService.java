/*
 * Turns a user into the form a co-application's template requires, and keeps one template per
 * application. Each template-dependent method looks up the application's template through the
 * template manager, takes the handler that template supplies and gives it the IDS context before
 * use. With no template stored, the user passes through unchanged or the value is null.
 * Relationship building goes straight to the mapping handler without consulting any template.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IUserMappingHandler;
import com.calbedor.idm.model.service.user.IUserTemplateHandler;
import com.calbedor.idm.model.service.user.IUserTemplateService;
import com.calbedor.idm.model.user.IUserTemplateManager;
import com.calbedor.idm.util.RequestContext;

/**
 * 用户模板服务: 模板存于IUserTemplateManager, 由模板指定的IUserTemplateHandler处理用户.
 */
public class UserTemplateService implements IUserTemplateService {

	private final IDSContext idsCtx;

	private final IUserTemplateManager templateManager;

	private final IUserMappingHandler mappingHandler;

	public UserTemplateService(IDSContext idsCtx, IUserTemplateManager templateManager,
			IUserMappingHandler mappingHandler) {
		this.idsCtx = idsCtx;
		this.templateManager = templateManager;
		this.mappingHandler = mappingHandler;
	}

	/** 应用模板的处理类; 应用没有模板时为null */
	private IUserTemplateHandler getHandler(CoApp coApp) throws IdMException {
		UserTemplate template = coApp == null ? null : get(coApp);
		if (template == null) {
			return null;
		}
		IUserTemplateHandler handler = template.getUserTemplateHandler();
		// Set on each lookup before the handler is returned, so the callers below never set it
		// themselves.
		handler.setIDSContext(idsCtx);
		return handler;
	}

	public User templateUser(User u, CoApp coApp) throws IdMException {
		IUserTemplateHandler handler = getHandler(coApp);
		if (handler == null) {
			return u;
		}
		// The handler first builds the user from the input, then derives dynamic values on that
		// result, and validation runs on the final user, so a failing check surfaces as
		// IdMException after generation.
		User user = handler.generateDinamicUser(handler.buildUser(u, coApp), coApp);
		handler.validateUser(user, coApp);
		return user;
	}

	public void buildRelationshipForUser(User u, CoApp coApp) throws IdMException {
		mappingHandler.buildUserRelationship(u, coApp);
	}

	public String getValueDesc(String modelType, String fieldName, CoApp app) throws IdMException {
		IUserTemplateHandler handler = getHandler(app);
		return handler == null ? null : handler.getValueDesc(modelType, fieldName);
	}

	public void saveUserTemplate(UserTemplate userTemplate, CoApp coApp, RequestContext operationParameter)
			throws IdMException {
		UserTemplate old = get(coApp);
		if (old == null) {
			templateManager.add(coApp, userTemplate);
			return;
		}
		// Copying the id and operator fields from the stored template makes the update replace
		// that record rather than add another.
		userTemplate.setId(old.getId());
		userTemplate.setOperatorType(old.getOperatorType());
		userTemplate.setOperatorName(old.getOperatorName());
		templateManager.update(userTemplate);
	}

	public UserTemplate get(IUserTemplateHolder app) throws IdMException {
		return templateManager.find(app);
	}
}
