/*
 * Host passed to each module's start, exposing the started modules, the identity server and the
 * shared context.
 */
package com.calbedor.idm.module;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.model.IDSContext;

import java.util.List;

/**
 * 扩展模块服务.
 */
public interface IModuleServer {

	/** 已启动的模块(IModule) */
	List getModules();

	IdentityServer getIdentityServer();

	IDSContext getContext();
}
