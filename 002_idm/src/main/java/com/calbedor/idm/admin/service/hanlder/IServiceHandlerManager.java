/*
 * Registry that starts handlers and resolves one by its type name.
 */
package com.calbedor.idm.admin.service.hanlder;

import java.util.Map;

public interface IServiceHandlerManager {
	public void start();

	public void stop();

	public Map getAllServiceHanlders();

	public IServiceHandler getServiceHanlder(String serviceHanlderName);
}
