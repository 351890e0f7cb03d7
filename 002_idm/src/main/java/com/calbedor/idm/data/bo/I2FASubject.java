package com.calbedor.idm.data.bo;

/**
 * Subject that carries a two-factor authorization policy code.
 */
public interface I2FASubject {
	/**
	 * 功能： 获取二次授权策略
	 * @return
	 */
	public int getTwoFAPolicy();
	
	/**
	 * 功能：设置二次授权策略
	 * @param twoFAPolicy 二次授权策略
	 */
	public void setTwoFAPolicy(int twoFAPolicy);
	
	/**
	 * 功能：获取二次授权策略描述
	 * @return
	 */
	public String getTwoFAPolicyDesc();
	
}
