package com.calbedor.idm.model.user;

/**
 * <font color="#0094ff"><b>描述: </b></font>
 * 此接口的实现可以用于修改自定义属性参照的对象(Operator)<br>
 */
public interface ICustomFieldOperator {
	
	/**
	 * 名称：getOperatorName
	 * 描述：获取操作者的名称
	 * @return 名称
	 */
	public String getOperatorName();
	
	/**
	 * 名称：getOperatorType
	 * 描述：获取操作者的类型
	 * @return 类型
	 */
	public String getOperatorType();

}
