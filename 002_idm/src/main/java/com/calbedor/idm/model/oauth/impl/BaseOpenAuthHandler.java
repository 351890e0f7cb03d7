/*
 * Turns a third-party user into IDS user properties in two steps. Map input is first translated by
 * the site's attribute mapping, while any other input starts from an empty map. The subclass then
 * adds site-specific entries.
 */
package com.calbedor.idm.model.oauth.impl;

import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.model.oauth.IOpenAuthHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方登录处理基类: 把第三方用户信息转为IDS用户属性
 */
public abstract class BaseOpenAuthHandler implements IOpenAuthHandler {

	/**
	 * 第三方用户信息为Map时先按站点的属性映射转换(同IDSOAuth2Handler), 再由子类补充各站点特有的属性
	 */
	protected Map<String, String> buildIdsUserProps(Object thirdUser, OpenAuthSite site) {
		Map<String, String> idsUserProps = thirdUser instanceof Map ? site.transfer((Map) thirdUser)
				: new HashMap<String, String>();
		return buildIdsUserCustomed(thirdUser, idsUserProps);
	}

	/** 补充站点特有的用户属性 */
	protected abstract Map<String, String> buildIdsUserCustomed(Object thirdUser, Map<String, String> idsUserProps);
}
