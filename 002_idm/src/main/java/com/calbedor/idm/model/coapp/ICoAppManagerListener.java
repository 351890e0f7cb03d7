/*
 * Callback contract for changes to the co-app registry: one call per added, deleted or updated
 * app, and one call after a bulk reload.
 */
package com.calbedor.idm.model.coapp;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.listener.IListener;

/**
 * 协作应用注册表的变更监听者, 经ListenerController注册.
 */
public interface ICoAppManagerListener extends IListener {

	void appAdded(CoApp coApp);

	void appDeleted(CoApp coApp);

	void appUpdated(CoApp coApp);

	/** 全部协作应用已从数据库重新载入 */
	void appReloaded();
}
