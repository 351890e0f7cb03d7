package com.calbedor.idm.api.remote;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

/**
 * 服务接口
 */
public interface IService {
	/**
	 * 完成具体的服务
	 * @param request
	 * @return
	 * @throws IdMException
	 */
	String doService(HttpServletRequest request) throws IdMException ;

	/**
	 * 获得Action的服务类型
	 * @return
	 */
	String getServiceType();
	
	/**
	 * 设置Context
	 * @param idmServer
	 */
	void setContext(IdentityServer idmServer);
}
