/*
 * Web-service entry point that deletes a group by name by delegating to GroupDeleteProcessor and
 * returning its string array as is; the name and version getters identify the service.
 */
package com.calbedor.idm.api.ws.group;

import com.calbedor.idm.api.ws.group.processor.GroupDeleteProcessor;

public class GroupDeleteService  {
	private static final String SERVICE_NAME = "groupDeleteService";	// 服务名称
	private static final String SERVICE_VERSION = "1.0";	// 服务版本
	
	public String getServiceType() {
		return GroupDeleteService.SERVICE_NAME;
	}

	public String getServiceVersion() {
		return GroupDeleteService.SERVICE_VERSION;
	}
	
	/**
	 * 组删除服务
	 */
	public String[] doDeleteGroupService(String groupName) throws Exception{
		return GroupDeleteProcessor.process(groupName);
	}
}
