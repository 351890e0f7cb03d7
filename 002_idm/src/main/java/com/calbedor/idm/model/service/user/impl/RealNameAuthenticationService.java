/*
 * Keeps real-name certificate data per user name in the IRealNameAuthenticationManager, while
 * whether a user passed is read from the user's realNameStatus value. saveRealNameInfo creates or
 * overwrites the record and resets it to unconfirmed; find with confirm set marks it confirmed and
 * writes it back. buildUserRealnameInfo copies the certificate fields into a caller's user map. It
 * does so only when the operator may access the realNameStatus field and the source names agree.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IRealNameAuthenticationService;
import com.calbedor.idm.model.user.ICustomFieldOperator;
import com.calbedor.idm.model.user.IRealNameAuthenticationManager;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 实名认证服务: 实名信息存于IRealNameAuthenticationManager, 认证状态为用户的realNameStatus属性.
 */
public class RealNameAuthenticationService implements IRealNameAuthenticationService {

	private static final Logger LOG = Logger.getLogger(RealNameAuthenticationService.class);

	/** 通过实名认证的状态值 */
	private static final String STATUS_PASSED = "PASSED_WITHREALNAME";

	private final IDSContext idsCtx;

	private final IRealNameAuthenticationManager manager;

	public RealNameAuthenticationService(IDSContext idsCtx, IRealNameAuthenticationManager manager) {
		this.idsCtx = idsCtx;
		this.manager = manager;
	}

	/**
	 * Metadata of the realNameStatus user attribute; callers handle a null result by skipping the
	 * field-based path.
	 */
	private CustomField statusField() throws IdMException {
		return idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "realNameStatus");
	}

	public UserRealNameInfo find(String userName, boolean confirm) throws IdMException {
		UserRealNameInfo info = manager.find(userName);
		// The record is written only on the first confirming read; an absent or already confirmed
		// record causes no update.
		if (confirm && info != null && !info.isConfirmed()) {
			info.setConfirmed(true);
			manager.update(info);
		}
		return info;
	}

	public boolean isApply(String userName) throws IdMException {
		return manager.find(userName) != null;
	}

	public boolean isPassed(String userName, String sourceName) throws IdMException {
		User user = idsCtx.getUserManager().findByName(userName, sourceName);
		// Only the exact STATUS_PASSED value counts as passed; a user not found in that source
		// also counts as not passed.
		return user != null && STATUS_PASSED.equals(user.getRealNameStatus());
	}

	public String getUserRealNameStatus(User user) throws IdMException {
		CustomField field = statusField();
		// Without the metadata field the raw status is returned; with it, the value comes through
		// getReadableProperty for that field.
		return field == null ? user.getRealNameStatus() : user.getReadableProperty(field);
	}

	public void saveRealNameInfo(Map params, Object uploadFileId) throws IdMException {
		String userName = (String) params.get("userName");
		if (StringHelper.isEmpty(userName)) {
			throw new IdMException(-6, "用户名不能为空");
		}
		UserRealNameInfo info = manager.find(userName);
		// An existing record keeps its user name and is overwritten field by field; a new one gets
		// the user name here.
		boolean isNew = info == null;
		if (isNew) {
			info = new UserRealNameInfo();
			info.setUserName(userName);
		}
		info.setSourceName((String) params.get("sourceName"));
		info.setCertificateName((String) params.get("certificateName"));
		info.setCertificateNum((String) params.get("certificateNum"));
		info.setCertificateType((String) params.get("certificateType"));
		// uploadFileId goes through String.valueOf, so a null argument reaches parseInt as the
		// text "null".
		info.setUploadFileId(StringHelper.parseInt(String.valueOf(uploadFileId)));
		// Every save, new or updated, resets confirmation and the creation time, so a resubmitted
		// record must be confirmed again through find.
		info.setConfirmed(false);
		info.setCreatedTime(System.currentTimeMillis());
		if (isNew) {
			manager.add(info);
		} else {
			manager.update(info);
		}
	}

	public Map<String, Object> buildUserRealnameInfo(Map<String, Object> userEntry, String sourceName,
			String userName, ICustomFieldOperator operator, CustomFieldOperationType operationType) {
		// The caller's map is filled in place and returned; a null map is replaced by a new one.
		Map<String, Object> entry = userEntry == null ? new HashMap<String, Object>() : userEntry;
		try {
			CustomField field = statusField();
			// The permission check applies only when both an operator and the status field exist;
			// a denial returns the map unchanged.
			if (operator != null && field != null
					&& !idsCtx.getUserGatewayManager().hasPermit(operator, operationType, field)) {
				return entry;
			}
			UserRealNameInfo info = manager.find(userName);
			// The certificate fields are copied when either source name is empty or both match.
			// For example, a record saved without a source shows for every source.
			if (info != null && (StringHelper.isEmpty(sourceName) || StringHelper.isEmpty(info.getSourceName())
					|| sourceName.equals(info.getSourceName()))) {
				entry.put("certificateName", StringHelper.avoidNull(info.getCertificateName()));
				entry.put("certificateNum", StringHelper.avoidNull(info.getCertificateNum()));
				entry.put("certificateType", StringHelper.avoidNull(info.getCertificateType()));
			}
		} catch (IdMException e) {
			// Lookup failures are logged and the map is returned as filled so far, never thrown to
			// the caller.
			LOG.error("fail to build realname info of user [" + userName + "]", e);
		}
		return entry;
	}
}
