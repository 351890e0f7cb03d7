/*
 * Web-service entry point for adding a group. The group's properties arrive as one string and are
 * handed to GroupAddProcessor, whose string array is returned unchanged.
 */
package com.calbedor.idm.api.ws.group;

import com.calbedor.idm.api.ws.group.processor.GroupAddProcessor;

public class GroupAddService {
	private static final String SERVICE_NAME = "groupAddService";	// 服务名称
	private static final String SERVICE_VERSION = "1.0";	// 服务版本
	
	public String getServiceType() {
		return GroupAddService.SERVICE_NAME;
	}
	public String getServiceVersion() {
		return GroupAddService.SERVICE_VERSION;
	}
	
	/**
	 * 执行服务服务(默认&和=作为属性分割符)
	 */
	public String[] doAddGroupServiceDefault(String groupProperties) throws Exception{
		// Uses "&" between properties and "=" inside each property, as in a string like a=1&b=2.
		return this.doAddGroupService(groupProperties, "&", "=");
	}
	
	/**
	 * 执行服务服务(指定属性分隔符和值的分隔符)
	 * @param propertySplitter  属性分隔符
	 * @param valueSplitter		组属性值内部的分割符
	 */
	public String[] doAddGroupService(String groupProperties, String propertySplitter, String valueSplitter) throws Exception{
		return GroupAddProcessor.process(groupProperties, propertySplitter, valueSplitter);
	}
	

}
