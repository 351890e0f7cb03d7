/*
 * Looks up user sources and their accessors by name, and tells whether a name refers to the
 * system's own source.
 */
package com.calbedor.idm.model.usersource;

import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;

/**
 * 用户源管理: 按名称取用户源及其搜索器.
 */
public interface IUserSourceManager {

	UserSource getUserSource(String sourceName);

	IUserSourceAccessor getSourceAccessor(String sourceName);

	/** 是否IDS自身的用户源 */
	boolean isInternalSource(String sourceName);
}
