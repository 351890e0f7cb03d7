/*
 * Builds confirmation codes, each tied to a user and one attribute name and value, stores them,
 * and counts stored codes by filter. The short overload delegates with no preset code and a retry
 * limit of zero.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

/**
 * 激活码/验证码(Confirm)的生成与统计.
 */
public class ConfirmManager {

	private IDSContext idsCtx;

	public ConfirmManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public Confirm createConfirm(User user, String attrName, String attrValue, int type) throws IdMException {
		return createConfirm(user, attrName, attrValue, type, null, 0);
	}

	/** 保存新的激活码; code为空时随机生成, 有效期取全局配置sys.confirm.expiry.minutes(默认30分钟) */
	public Confirm createConfirm(User user, String attrName, String attrValue, int type, String code,
			int maxRetriedTime) throws IdMException {
		Confirm confirm = new Confirm();
		confirm.setUserName(user.getUserName());
		confirm.setAttrName(attrName);
		confirm.setAttrValue(attrValue);
		confirm.setType(type);
		// A random code's length comes from sys.verifyCode.length, default 6. A non-empty code
		// from the caller is kept as given.
		confirm.setCode(StringHelper.isEmpty(code) ? StringHelper.generateRandomCode(
				idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.verifyCode.length", 6)) : code);
		confirm.setMaxRetriedTime(maxRetriedTime);
		confirm.setCreatedTime(System.currentTimeMillis());
		// Expiry is the configured minutes times 60000 ms after creation. With the default 30 it
		// is createdTime + 1,800,000.
		confirm.setExpiryTime(confirm.getCreatedTime()
				+ idsCtx.getGlobalConfigMgr().getConfigValueAsLong("sys.confirm.expiry.minutes", 30) * 60000L);
		idsCtx.getDbAccessor().save(confirm);
		return confirm;
	}

	public int totalByFilter(SearchFilter sf) throws IdMException {
		return idsCtx.getDbAccessor().getCount(Confirm.class, sf);
	}
}
