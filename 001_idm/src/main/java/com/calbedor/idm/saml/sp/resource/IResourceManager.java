package com.calbedor.idm.saml.sp.resource;

/**
 * 资源管理器接口
 * 
 */
public interface IResourceManager {

	/**
	 * 判断resource是否被保护
	 * 
	 * @return boolean,true为该资源被SP保护；false为不被保护
	 */
	public boolean isProtectResource(String fullTargetURI);

	/**
	 * 判断SP是否是保护所有资源
	 * 
	 * @return boolean,true为所有资源被SP保护；false为部分资源被保护
	 */
	public boolean isProtectAll();

	/**
	 * 开机时调用，业务设置善后
	 * 
	 * @return void
	 */
	public void start();

	/**
	 * 停机时调用，业务执行善后
	 * 
	 * @return void
	 */
	public void stop();
}
