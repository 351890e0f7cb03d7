package com.calbedor.idm.model.session;

/**
 * 
 * JMX' MBean.
 *
 */
public interface SSOSessionManagerMBean {
	/**
	 * 获得总共登录成功次数.
	 */
	long getTotalLoginSuccessTimes();

	/**
	 * 获得总共登录失败次数.
	 */
	long getTotalLoginFailedTimes();
}
