package com.calbedor.idm.model.service.group;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;

/**
 * 组操作基类的对象管理器接口定义~
 *
 */
public interface IGroupRelatedObjectManager {

	/**
	 * 组名称更新时,各个模块对象可能需要作相应的处理~
	 *
	 * @param oldGroup 组更新之前对象
	 * @param newGroup	组更新后的对象
	 */
	void updateWhileGroupNameChanged(Group oldGroup,Group newGroup) throws IdMException;
}
