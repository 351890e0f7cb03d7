package com.calbedor.idm.model.user;

/**
 * <font color="#0094ff"><b>描述：</b></font>产生用户的基本限制<br>
 * 其实就是 工作流表达式<br>
 */
public interface IUserRestriction {
	/**
	 * <font color="#0094ff"><b>名称：</b></font> String
	 * getNotNullFieldsExpression()<br>
	 * <font color="#0094ff"><b>描述：</b></font>得到工作流表达式，用于判断用户是否符合该表达式<br>
	 * 
	 * @return <br>
	*/
	public abstract String getNotNullFieldsExpression();
}
