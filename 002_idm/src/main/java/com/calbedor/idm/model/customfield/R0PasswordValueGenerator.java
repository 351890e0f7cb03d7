/*
 * Generates a custom field value holding the user's password re-encrypted with ROUnixEncryption.
 * generateValue uses the context set by start to look up the User "reversiblePasswd" field. Only
 * when the business object reports that field as changed does it decrypt the stored value with
 * ReversibleEncryptUtil and encrypt the plaintext with ROUnixEncryption. If the field is unchanged
 * the method returns null, which callers receive as no new value. The form and save hooks always
 * return null.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.security.thirdparty.ROUnixEncryption;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 专网登陆密码加密类
 * 
 */
public class R0PasswordValueGenerator implements ICustomFieldValueGenerator {

	/**
	 * This is assigned only in start, and generateValue needs it, so start must be called before
	 * generation.
	 */
	private IDSContext idsCtx;
	private static final Logger logger = Logger
			.getLogger(R0PasswordValueGenerator.class);

	/**
	 * 启动
	 */
	public void start(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		if (logger.isDebugEnabled()) {
			logger.debug("R0PassWordValueGenerator is started.");
		}
	}

	/**
	 * 停止
	 */
	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("R0PassWordValueGenerator is stopped.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.model.customfield.ICustomFieldValueGenerator#getValueForForm
	 * (com.calbedor.idm.util.RequestContext,
	 * com.calbedor.idm.data.bo.CustomField)
	 */
	public String getValueForForm(RequestContext requestContext,
			CustomField custiomField) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.model.customfield.ICustomFieldValueGenerator#getValueForSave
	 * (com.calbedor.idm.util.RequestContext,
	 * com.calbedor.idm.data.bo.CustomField,
	 * com.calbedor.idm.model.user.ICustomFieldBusinessObject)
	 */
	public String getValueForSave(RequestContext requestContext,
			CustomField custiomField,
			ICustomFieldBusinessObject businessObject) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.model.customfield.ICustomFieldValueGenerator#generateValue
	 * (com.calbedor.idm.util.RequestContext, com.calbedor.idm.data.bo.CustomField,
	 * com.calbedor.idm.model.user.ICustomFieldBusinessObject)
	 */
	public String generateValue(RequestContext requestContext,
			CustomField customField,
			ICustomFieldBusinessObject businessObject) {
		
		// This stays null when the password has not changed, so that path returns null at the end.
		String r0Password = null;
		if (businessObject == null) {
			logger.error("input info businessObject is null,requestContext:"
					+ requestContext + ",so return null.");
			return r0Password;
		}

		try {
			CustomField customFieldWithReversiblePasswd = idsCtx.getCustomFieldMetaDataManager()
										.findMetaDataByName(ClassUtil.getClassByName("com.calbedor.idm.data.bo.User") 
																					, "reversiblePasswd");
			// Without the reversible field definition there is no source for the password, so
			// generation stops with null.
			if (customFieldWithReversiblePasswd == null) {
				logger.error("get reversiblePasswd customField is null ," + "while businessObject"
						+ businessObject.toString() + " ,so return null.");
				return r0Password;
			}
						
			if (logger.isDebugEnabled()) {
				logger.debug("get ReversiblePasswd customField:"
						+ customFieldWithReversiblePasswd.toString()
						+ ",while businessObject" + businessObject.toString());
			}
			// The single field is wrapped in a list because isChanged checks a list of fields.
			List<CustomField> customFields = new ArrayList<CustomField>();
			customFields.add(customFieldWithReversiblePasswd);
			/* 仅在可逆密码有变化时重新生成 */
			if (businessObject.isChanged(customFields)) {
				// Unlike the MD5 generator, an empty stored result does not force generation here;
				// only a change to the reversible password does.
				String reversiblePwd = businessObject.getProperty(customFieldWithReversiblePasswd);
				
				// A changed but empty reversible password returns null rather than encrypting an
				// empty string.
				if (StringHelper.isEmpty(reversiblePwd)) {
					if (logger.isDebugEnabled()) {
						logger.debug("get reversiblePwd is null ," + "while businessObject"
								+ businessObject.toString() + ",so return null.");
					}
					return null;
				}
				
				String originPwd = ReversibleEncryptUtil.decrypt(reversiblePwd);
				// A new ROUnixEncryption instance is created on each call, and nothing is kept
				// between calls.
				ROUnixEncryption unixEnc = new ROUnixEncryption();
				r0Password = unixEnc.encrypt(originPwd);	
				if (logger.isDebugEnabled()) {
					logger.debug("get r0Passrord"
							+ ",while businessObject"
							+ businessObject.toString());
				}
			}
		} catch (Exception e) {
			// Any exception from the lookup, decryption or encryption is logged and reported as
			// null.
			logger.error("fail to get generate value ," + "while businessObject"
					+ businessObject.toString(), e);
			return null;
		}
		
		return  r0Password;
	}

}
