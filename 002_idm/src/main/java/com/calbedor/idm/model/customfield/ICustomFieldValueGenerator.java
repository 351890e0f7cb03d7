package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

/**
 * 此接口定义了用户拓展字段默认值的生成
 * 
 */
public interface ICustomFieldValueGenerator {

	/**
	 * 启动
	 */
	public void start(IDSContext idsCtx) ;
	
	/**
	 * 停止
	 */
	public void stop() ;
	
	/**
	 * 从表单中获得用户拓展字段上的可编辑值（值由前台传来）
	 * @param requestContext 请求对象
	 * @param custiomField 需要获取值的属性信息
	 * @return 计算后的属性默认值
	 */
	public String getValueForForm(RequestContext requestContext,CustomField custiomField) ;	
	
	/**
	 * 从业务实体类中获得用户拓展字段上的可编辑值（值来自属性的实际值）
	 * @param requestContext 请求对象
	 * @param custiomField 需要获取值的属性信息
	 * @param businessObject 用户BO对象
	 * @return 计算后的属性默认值
	 */
	public String getValueForSave(RequestContext requestContext,CustomField custiomField,ICustomFieldBusinessObject businessObject) ;
	
	/**
	 * 获取业务实体类中某个属性的生成值
	 * @param requestContext 请求对象
	 * @param customField 需要获取值的属性信息
	 * @param businessObject 用户BO对象
	 * @return 计算后的属性默认值
	 */
	public String generateValue(RequestContext requestContext,CustomField customField,ICustomFieldBusinessObject businessObject) ;
}
