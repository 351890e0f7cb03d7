/*
 * Declares the license server contract. It covers start and stop, status queries, and writing a
 * new license code. It also covers trial day accounting, including the two calls a periodic
 * checker makes while a trial runs, updateTrialRemainDays and logExpiryEvent.
 */
package com.calbedor.idm;

import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.system.license.IDSLicenseInfo;

import java.io.IOException;

public interface ILicenseServer {
	
	void startServer(String basePath) throws IDSLicenseException;
	
	void stopServer();
	
	String getRegUserCode();
	
	/**
	 * 系统是否已经注册?
	 * @return
	 */
	boolean licenseRegistered();
	
	boolean licenseStillOnTrail();
	
	/**
	 * 没有任何许可证
	 * 
	 * @return
	 */
	boolean noValidLicense();
	
	boolean isClusterEdition();
	
	/**
	 * 授权状态信息. 如试用X天后过期等
	 * @return
	 */
	String getLicenseStatusAsStr();
	
	
	void writeLicenseCode(String basePath, String lc) throws IOException, IDSLicenseException;


	/**
	 * 如果系统为试用状态, 则获得其剩余试用天数.
	 * @return
	 */
	int getAvailableTrialDays();
	
	/**
	 * 返回试用状态下已经过期的时长(单位:毫秒). 
	 * 
	 * @return 如果为非过期状态 返回值不大于0.  
	 */
	long getAlreadyExpiredTime();
	
	
	/**
	 * 返回授权的详细信息.
	 * 
	 * @return
	 */
	IDSLicenseInfo getLicenseInfo();
	
	/**
	 * Recomputes the remaining trial days from the current date; BaseLicenseServer's checker calls
	 * it before logExpiryEvent on every pass.
	 */
	void updateTrialRemainDays();

	/**
	 * 试用授权过期时记录过期事件.
	 */
	void logExpiryEvent(long expiryCheckTime) ;
}
