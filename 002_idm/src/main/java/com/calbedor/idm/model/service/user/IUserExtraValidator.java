package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.util.RequestContext;

/**
 * 
 * <b>Description</b>
 * <br>用户修改时校验类
 * <b>Usage</b>
 * <pre>
 *  用户管理器
 *  提供给用户属性变更用（例如口令和密码进行校验）
 *
 * </pre>
 *
 */
public interface IUserExtraValidator {

	/**
	 * @param user  用户对象字段
	 * @param coApp 应用
	 * @param extraParam 额外的参数
	 * @return
	 * @throws IdMException 
	 * <br><b>Function:</b><br> 校验修改时操作
	 */
	ActionMessage onValidateUpdate(User user, CoApp coApp, RequestContext extraParam) throws IdMException;

	/**
	 * @param user  用户对象字段
	 * @param coApp 应用
	 * @param extraParam 额外的参数
	 * @return
	 * @throws IdMException 
	 * <br><b>Function:</b><br> 新建时校验。
	 */
	ActionMessage OnValidateAdd(User user, CoApp coApp, RequestContext extraParam) throws IdMException;

}
