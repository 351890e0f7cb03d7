/*
 * Generates the value of an MD5 password custom field from the user's stored reversible password.
 * generateValue uses the context set by start to look up two User field definitions: the fixed
 * "reversiblePasswd" field and the field being generated. It recomputes the digest only when the
 * reversible field has changed or the target field is still empty. To do so it decrypts the
 * reversible value with ReversibleEncryptUtil and hashes the plaintext with MD5Util. A null return
 * means no new value, and the form and save hooks always return null.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.dev4.jdk16.utils.MD5Util;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 对自定义属性字段passwordInMD5,用户明文密码进行MD5加密，作为该字段值，进行保存
 * 
 */
public class MD5PasswordValueGenerator implements ICustomFieldValueGenerator {

	/**
	 * This is set only in start, and generateValue dereferences it, so start must run before any
	 * generation.
	 */
	private IDSContext idsCtx;
	private static final Logger logger = Logger
			.getLogger(MD5PasswordValueGenerator.class);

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
		// This stays null on every early exit, so each error path returns null.
		String md5Passsword = null;
		if (businessObject == null) {
			logger.error("input info businessObject is null,requestContext:"
					+ requestContext + ",so return null.");
			return md5Passsword;
		}

		try {
			CustomField customFieldWithReversiblePasswd = idsCtx.getCustomFieldMetaDataManager()
										.findMetaDataByName(ClassUtil.getClassByName("com.calbedor.idm.data.bo.User") 
																					, "reversiblePasswd");
			if (customFieldWithReversiblePasswd == null) {
				logger.error("get reversiblePasswd  is null ,while " + "businessObject"
						+ businessObject.toString() + " ,so return null.");
				
				return md5Passsword;
			}
			// The target field is found by the incoming customField's name, so the class works for
			// whichever field it is configured on.
			CustomField customFieldWithMD5Passwd = idsCtx.getCustomFieldMetaDataManager()
															.findMetaDataByName(ClassUtil.getClassByName("com.calbedor.idm.data.bo.User") 
															, customField.getFieldName());	
			if (customFieldWithMD5Passwd == null) {
				logger.error("get customFieldWithMD5Passwd  is null ,while " + "businessObject"
						+ businessObject.toString() + " ,so return null.");
				
				return md5Passsword;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("get ReversiblePasswd customField:"
								+ customFieldWithReversiblePasswd.toString()
								+ ",while businessObject"
								+ businessObject.toString());
			}
			// isChanged takes a list, so the single reversible-password field is wrapped in a
			// one-element list.
			List<CustomField> customFields = new ArrayList<CustomField>();
			customFields.add(customFieldWithReversiblePasswd);
			// The stored digest is read first so that an empty value forces generation even when
			// the password has not changed.
			md5Passsword = businessObject.getProperty(customFieldWithMD5Passwd);
			/* 仅在可逆密码有变化或MD5值为空时重新生成 */
			if (businessObject.isChanged(customFields)||  StringHelper.isEmpty(md5Passsword)) {
				// This is reached when the reversible password changed or the stored digest is
				// empty. An empty reversible password still returns null because there is nothing
				// to hash.
				String reversiblePwd = businessObject.getProperty(customFieldWithReversiblePasswd);
				
				if (StringHelper.isEmpty(reversiblePwd)) {
					if (logger.isDebugEnabled()) {
						logger.debug("get reversiblePwd is null ,while businessObject"
								+ businessObject.toString() + ",so return null.");
					}
					return null;
				}
				
				// The plaintext is recovered first because the digest is taken over the original
				// password, not over its reversible form.
				String originPwd = ReversibleEncryptUtil.decrypt(reversiblePwd);
				md5Passsword = MD5Util.encrypt(originPwd);	
				if (logger.isDebugEnabled()) {
					logger.debug("get md5Passsword"
							+ ",while businessObject"
							+ businessObject.toString());
				}
			} else {
				// When the password is unchanged and a digest is already stored, null signals that
				// no new value is produced.
				return null;
			}
		} catch (Exception e) {
			// Any exception, such as a failed metadata lookup or decryption, is logged and turned
			// into a null result.
			logger.error("fail to get generate value ,while businessObject"
					+ businessObject.toString(), e);
			return null;
		}
		
		return md5Passsword;
	}

}
