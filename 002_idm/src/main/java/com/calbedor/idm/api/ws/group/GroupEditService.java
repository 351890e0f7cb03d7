/*
 * Web-service entry point for editing a group's properties. They are passed as one delimited
 * string to GroupEditProcessor, whose string array is returned unchanged.
 */
package com.calbedor.idm.api.ws.group;

import com.calbedor.idm.api.ws.group.processor.GroupEditProcessor;

public class GroupEditService {
	private static final String SERVICE_NAME = "groupEditService";	// 服务名称
	private static final String SERVICE_VERSION = "1.0";	// 服务版本
	
	public String getServiceType() {
		return GroupEditService.SERVICE_NAME;
	}

	public String getServiceVersion() {
		return GroupEditService.SERVICE_VERSION;
	}
	
	/**
	 * 组信息编辑服务(指定属性名称和值的分隔符)
	 * @param valueSplitter 值内部的分割符
	 */
	public String[] doEditGroupService(String groupProperties, String propertySplitter, String valueSplitter) throws Exception{
		return GroupEditProcessor.process(groupProperties, propertySplitter, valueSplitter);
	}
	
	/**
	 * 组信息编辑服务(默认采用&和=作为属性名称和值的分隔符)
	 */
	public String[] doEditGroupServiceDefault(String groupProperties) throws Exception{
		// Calls the processor directly with "&" and "=" rather than going through
		// doEditGroupService, so both methods end in the same processor call.
		return GroupEditProcessor.process(groupProperties, "&", "=");
	}

}
