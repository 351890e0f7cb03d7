/*
 * Contract for a component that is started and stopped and that returns the advice list for a
 * response code.
 */
package com.calbedor.idm.model.status;

import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 建议职责接口 <br/>
 * 
 * <br/>
 */
public interface IAdviser {

	
	public void start();
	
	public void stop();
	
	public List findAdvices(int responseCode) throws IdMException;
	
}
