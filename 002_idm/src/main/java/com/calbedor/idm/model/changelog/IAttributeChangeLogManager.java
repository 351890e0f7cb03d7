package com.calbedor.idm.model.changelog;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * 用户属性变更日志管理接口
 */
public interface IAttributeChangeLogManager {

	/**
	 * 记录用户属性变更日志
	 * 
	 * @param recorableObject
	 * @param requestContext
	 * @throws IdMException
	 */
	public String record(IRecordable recorableObject,
			RequestContext requestContext) throws IdMException;

	/**
	 * 新增属性变更日志
	 * 
	 * @param changeLog
	 * @throws IdMException
	 */
	public void add(AttributeChangeLog changeLog) throws IdMException;

	/**
	 * 更新用户属性变更日志
	 * 
	 * @param changeLog
	 * @throws IdMException
	 */
	public void update(AttributeChangeLog changeLog) throws IdMException;

	/**
	 * 删除用户属性变更日志
	 * 
	 * @param changeLog
	 * @throws IdMException
	 */
	public void delete(AttributeChangeLog changeLog) throws IdMException;

	/**
	 * 属性条件搜索
	 * 
	 * @param attrName
	 * @param likeMode
	 * @param startPos
	 * @param maxResult
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedList(String attrName, boolean likeMode, int startPos,
			int maxResult) throws IdMException;

	/**
	 * 分页列表全部进行查询 没有条件
	 * @param startPos
	 * @param maxResult
	 * @return
	 */
	public PagedList pagedList(int startPos, int maxResult);

	/**
	 * 组合条件搜索
	 * 
	 * @param begin
	 * @param end
	 * @param changedObjectKey
	 * @param attrNames
	 * @param operator
	 * @param operatorType
	 * @param clientIp
	 * @param startPos
	 * @param maxResult
	 * @return
	 */
	public PagedList pagedList(long begin, long end, String changedObjectKey,
			String[] attrNames, String operator, String operatorType,
			String clientIp, int startPos, int maxResult);

	/**
	 * 记录变更日志失败
	 * 
	 * @param recordId
	 * @throws IdMException
	 */
	public void fail(String recordId) throws IdMException;
	
	/**
	 * 通过sf搜索
	 * @return
	 */
	public PagedList pagedList(SearchFilter sf) throws IdMException;
	
	/**
	 * Finds the change log with this numeric id, or null if there is none.
	 */
	public AttributeChangeLog find(int id) throws IdMException;
}
