/*
 * Behaves exactly like IDSWeixinAction; only the reported name differs.
 */
package com.calbedor.idm.api.v5.weixin;

/**
 * 请求未指定type时使用的微信动作, 行为同IDSWeixinAction
 */
public class DefaultWeixinAction extends IDSWeixinAction {

	public String getName() {
		return "defaultWeixinAction";
	}
}
