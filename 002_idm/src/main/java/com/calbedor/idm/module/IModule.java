/*
 * Contract for a pluggable module that is started with its hosting server, stopped later, and
 * asked for API class names.
 */
package com.calbedor.idm.module;

import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * IDS扩展模块, 由IModuleServer按RDBModule表的配置加载.
 */
public interface IModule {

	void start(IModuleServer moduleServer) throws IdMException;

	void stop();

	/** 模块提供的Remote API服务类名, 没有时返回null */
	List getAllAPIClassNames();
}
