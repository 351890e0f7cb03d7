package com.calbedor.idm.model.customfield;

import com.calbedor.idm.common.PropertyValuePair;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.util.RequestContext;

/**
 * 自定义属性值生产器V2,新增：
 * (1) 增加获取默认值的方法,直接返回PropertyValuePair
 * (2) 增加获取备选项值的方法
 *
 */
public interface ICustomFieldValueGeneratorV2 extends ICustomFieldValueGenerator{
	
	/**
	 * 获取默认值
	 * @param requestContext 请求对象
	 * @param customField 需要获取值的属性信息
	 * @return 计算后的属性默认值对象
	 */
	public PropertyValuePair getDefaultValue(RequestContext requestContext, CustomField customField);
	
	/**
	 * 获取属性的可选值列表
	 * @param requestContext 请求对象
	 * @param customField 需要获取可选值的属性信息
	 * @return 自定义属性的可选值列表
	 */
	public PropertyValuePair[] getOptionValues(RequestContext requestContext, CustomField customField) ;
}
