/*
 * Produces a user's profile completeness value as a string by calling the user service reached
 * through the context stored in start. Only generateValue does any work; the form and save hooks
 * return null.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

import org.apache.log4j.Logger;

/**
 * 用户完整度值生成类
 *
 */
public class UserIntegrityGenerator implements ICustomFieldValueGenerator {

    /**
     * This is set in start and used by generateValue, so start must be called first.
     */
    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(UserIntegrityGenerator.class);
    private static String DEFAULT_NUMBER = "0";
    
	@Override
	public void start(IDSContext idsCtx) {
		if(LOG.isDebugEnabled()){
			LOG.debug("the UserIntegrityGenerator is started!");
		}
		this.idsCtx = idsCtx;
	}

	@Override
	public void stop() {
		if(LOG.isDebugEnabled()){
			LOG.debug("the UserIntegrityGenerator is stopped!");
		}
	}

	@Override
	public String getValueForForm(RequestContext requestContext,
			CustomField custiomField) {
		return null;
	}

	@Override
	public String getValueForSave(RequestContext requestContext,
			CustomField custiomField,
			ICustomFieldBusinessObject businessObject) {
		return null;
	}

	@Override
	public String generateValue(RequestContext requestContext,
			CustomField customField,
			ICustomFieldBusinessObject businessObject) {
		// The business object must be a User. Any other type fails this cast with a
		// ClassCastException, which is not caught here.
		User user = (User)businessObject;
		int result = 0;
		try {
			// 计算用户档案完整度
			result = this.idsCtx.getServiceContext().getUserService().calculateUserIntegrity(user);
		} catch (IdMException e) {
			// On an IdMException the result keeps its initial value of 0, so callers receive "0"
			// rather than an error.
			LOG.error("to calculate user integrity failed ,so user integrity is 0 ,failed result:" ,e);
		}
		return String.valueOf(result);
	}

}
