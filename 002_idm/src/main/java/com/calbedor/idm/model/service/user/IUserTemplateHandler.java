package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

/**
 *
 * <br>模板处理类。主要负责根据模板属性变更数据
 * 
 * <b>Usage</b>
 * <pre>
 *  // IDM进行
 *         1、格式转换.
 *          将过来的用户数据进行用户格式转换、赋予默认值。
 *          用户名的校验不由本方法校验；该方法将校验权限问题、属性值的校验。例如权限是否够添加用户。
 *         
 *         2、校验用户、属性值，如果不符合要求，抛出异常。
 *         
 *         3、生成动态属性值。例如扫描身份证号码的方法。
 *         
 * </pre>
 *
 */
public interface IUserTemplateHandler {

	/**
	 * 
	 * <br><b>Function: 历史数据进行处理</b>
	 * @param u 用户
	 * @param app 应用
	 * @return  返回新生成的用户对象
	 * @throws IdMException 
	 */
	User handleHistory(User u, CoApp app) throws IdMException;

	/**
	 * 注入全局上下文
	 * @param mod
	 */
	void setIDSContext(IDSContext mod);

	/**
	 * 
	 * <br><b>Function: 根据模板构建默认用户数据</b>
	 * @param u 用户
	 * @param app  应用
	 * @return 返回新生成的用户对象
	 * @throws IdMException 
	 */
	User buildUser(User u, CoApp app) throws IdMException;

	/**
	 * 
	 * <br><b>Function: 根据模板生成其他字段</b>
	 * @param u 用户
	 * @param app  应用
	 * @return 返回新生成的用户对象
	 * @throws IdMException 
	 */
	User generateDinamicUser(User u, CoApp app) throws IdMException;

	/**
	 * 校验用户基础属性
	 * 
	 * @param u
	 *            用户
	 * @param app
	 *            应用对象
	 * @throws IdMException
	 *             用户属性校验异常
	 */
	void validateUser(User u, CoApp app) throws IdMException;

	/**
	 * 获取相关描述。比如枚举型，展现相关内容
	 * @param modelType 
	 * @param fieldName
	 * @return
	 * @throws IdMException 
	 */
	String getValueDesc(String modelType, String fieldName) throws IdMException;

}
