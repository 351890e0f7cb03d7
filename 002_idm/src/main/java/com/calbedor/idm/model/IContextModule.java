/*
 * Business module that IDSContext starts, records, and stops in reverse start order.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.exception.IdMException;

/**
 * 随IDSContext启停的业务模块.
 */
public interface IContextModule {

	void start(IDSContext idsCtx) throws IdMException;

	void stop();

	/** 启动时在控制台显示的模块名 */
	String getConsoleName();
}
