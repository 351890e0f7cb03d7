/*
 * Web-service entry point that looks up a group by name through GroupQueryProcessor and returns
 * the processor's string array unchanged, alongside fixed service name and version getters.
 */
package com.calbedor.idm.api.ws.group;

import com.calbedor.idm.api.ws.group.processor.GroupQueryProcessor;

public class GroupQueryService  {
	private static final String SERVICE_NAME = "groupQueryService";	// 服务名称
	private static final String SERVICE_VERSION = "1.0";	// 服务版本
	
	public String getServiceType() {
		return GroupQueryService.SERVICE_NAME;
	}

	public String getServiceVersion() {
		return GroupQueryService.SERVICE_VERSION;
	}

	
	/**
	 * 根据组名查询组信息
	 */
	public String[] doQueryGroupService(String groupName) throws Exception{
		return GroupQueryProcessor.process(groupName);			
	}
}
