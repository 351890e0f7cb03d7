package com.calbedor.idm.common;

import com.calbedor.idm.exception.IdMException;

/**
 * 带有校验功能的对象接口
 * 
 */
public interface IObject {
	/**
	 * 校验当前对象工整性
	 * 
	 * @return 工整性校验合格|抛出异常
	 */
	public boolean passValidate() throws IdMException;
}
