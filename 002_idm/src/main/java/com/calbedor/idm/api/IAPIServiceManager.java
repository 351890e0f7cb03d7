/*
 * Declares the contract for a registry of remote API services: start and stop, lookup by name,
 * full and paged listing, and registration.
 */
package com.calbedor.idm.api;

import com.calbedor.idm.api.remote.IService;

import java.util.List;

public interface IAPIServiceManager {

	/**
	 * 启动处理
	 */
	public void start();

	/**
	 * 停止处理
	 */	
	public void stop();
	
	public IService getService(String serviceName);

	/**
	 * 用于返回所有注册的服务
	 * @return
	 */
	public List getAllServices();

	/**
	 * 用于分页返回注册的服务
	 * @return
	 */
	public List listAPIServices(int startPos,int maxResult);

	public void registerService(IService service);

	public void unRegisterService(IService service);
}
