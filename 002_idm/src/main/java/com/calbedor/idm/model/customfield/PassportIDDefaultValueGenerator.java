/*
 * Builds a default PassportID at save time from the user's type value followed by a ten-digit
 * sequence number. getValueForSave reads the IDSEXT_USERTYPE field from the business object and
 * falls back to that field's form default when it is empty. It then queries users in descending
 * userId order and appends the highest id plus one, zero-padded to ten digits. The context comes
 * from start, which must run first; the form and generate hooks return null.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 在保存前取得PassPortID时的默认值生成逻辑
 * 
 */
public class PassportIDDefaultValueGenerator implements
		ICustomFieldValueGenerator {

	private IDSContext idsCtx;
	private static final Logger logger = Logger
			.getLogger(PassportIDDefaultValueGenerator.class);

	@Override
	/**
	 * 启动
	 */
	public void start(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		if (logger.isDebugEnabled()) {
			logger.debug("PassportIDDefaultValueGenerator is started.");
		}
	}

	@Override
	/**
	 * 停止
	 */
	public void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug("PassportIDDefaultValueGenerator is stopped.");
		}
	}

	@Override
	public String getValueForForm(RequestContext requestContext, CustomField customField) {
		return null;
	}

	@Override
	/**
	 * 获取PassportId的默认值：用户类型值（为空时取其默认值）后接补足10位的下一个用户ID
	 * @param requestContext
	 * @param customField
	 * @param businessObject
	 * @return
	 */
	public String getValueForSave(RequestContext requestContext,
			CustomField customField, ICustomFieldBusinessObject businessObject) {

		if (logger.isDebugEnabled()) {
			logger.debug("input info customField:" + customField 
					+ ",businessObject:" + businessObject + ",requestContext:"
					+ requestContext);
		}

		// This accumulates the result: the type prefix first, then the padding and the number.
		String defaultValue = "";
		try {
			
			CustomField customFieldWithUserType = idsCtx.getCustomFieldMetaDataManager()
					.findMetaDataByName(ClassUtil.getClassByName("com.calbedor.idm.data.bo.User") 
							, "IDSEXT_USERTYPE");
			if (customFieldWithUserType == null) {
				logger.error("get customFieldWithUserType  is null ,while " + "businessObject"
						+ businessObject.toString() + " ,so return null.");
				
				return  null;
			}
			defaultValue = businessObject
					.getProperty(customFieldWithUserType);
			// When the user has no type value, the field's configured default is used instead.
			if(StringHelper.isEmpty(defaultValue)){
				defaultValue = customFieldWithUserType.getFormElementDefaultValueReally();
			}
		} catch (Exception e) {
			logger.error("fail to get generate value ,while businessObject"
					+ businessObject.toString(), e);
			return null;
		}
		SearchFilter sf;
		try {
			// The query is sorted by userId descending, so element 0 of the result holds the
			// highest id.
			sf = SearchFilter.newSearchFilter(0, 1);
			sf.addDescOrder("userId");
			List<User> users = this.idsCtx.getUserManager().findByFilter(sf);
			// For example, a highest userId of 41 gives "42", the loop below appends eight zeros,
			// and with prefix "A" the result is "A0000000042". An id string of ten or more digits
			// gets no padding.
			if(users.size() > 0 && users.get(0).getUserId() > 0){
				String userId = String.valueOf((users.get(0).getUserId() + 1));
				// 不足10位补0
				for(int i=0;i<10-userId.length() ;i++){
					defaultValue = new StringBuilder(String.valueOf(defaultValue)).append("0").toString();
				}
				defaultValue = new StringBuilder(String.valueOf(defaultValue)).append(userId).toString();
			}else{
				// When there are no users, or the top id is 0 or less, the sequence starts at 1.
				defaultValue = new StringBuilder(String.valueOf(defaultValue)).append("0000000001").toString();
			}
		} catch (IdMException e) {
			// A failed user query is only logged, and the method then returns the type prefix
			// alone, without a number.
			logger.error("error while get PassportID defaultValue from XinhuaHRIDDefaultValueGenerator,", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("get defaultValue:" + defaultValue+",while customField："+customField+",businessObject:"+businessObject);
		}
		return defaultValue;
	}

	@Override
	public String generateValue( RequestContext requestContext, CustomField customField, ICustomFieldBusinessObject businessObject) {
		return null;
	}
}
