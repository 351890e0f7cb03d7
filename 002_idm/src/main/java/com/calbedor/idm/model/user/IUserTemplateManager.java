package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;

/**
 * 描述:维护用户模板
 */
public interface IUserTemplateManager {
	/**
	 * 描述:保存用户模板<br>
	 * @param userTemplateHolder
	 * @param template
	 * @throws IdMException
	 */
	public abstract void add(IUserTemplateHolder userTemplateHolder, UserTemplate template) throws IdMException;

	/**
	 * 描述:保存用户模板<br>
	 * @param operatorType
	 * @param operatorName
	 * @param template
	 * @throws IdMException
	 */
	public abstract void add(String operatorType, String operatorName, UserTemplate template) throws IdMException;

	/**
	 * 描述:获取对应的用户模板<br>
	 * @param operatorType
	 * @param operatorName
	 * @return
	 * @throws IdMException
	 */
	public abstract UserTemplate find(String operatorType, String operatorName) throws IdMException;

	/**
	 * 描述:获取对应的用户模板<br>
	 * @param userTemplateHolder
	 * @return
	 * @throws IdMException
	 */
	public abstract UserTemplate find(IUserTemplateHolder userTemplateHolder) throws IdMException;

	/**
	 * 描述:更新用户模板<br>
	 * @param userTemplate
	 */
	public void update(UserTemplate userTemplate) throws IdMException;
}
