package com.calbedor.idm.model.service.label;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Label;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

/**
 * 提供标签、标签关系的操作
 * 
 *
 */
public interface ILabelService {

	/**
	 * 获得指定名称的标签
	 */
	Label findLabelByName(String name) throws IdMException;

	/**
	 * Whether a duplicate name is rejected is up to the implementation; isExist allows checking
	 * first.
	 */
	void addLabel(Label label, RequestContext requestContext)
			throws IdMException;
	/**
	 * @param labelName 旧标签名称
	 * @param newName 新标签名称
	 */
	void updateLabel(String labelName, String newName,
			RequestContext requestContext) throws IdMException;
	
	/**
	 * 判断名称是否重复
	 */
	boolean isExist(String labelName) throws IdMException;

	/**
	 * 删除标签
	 *
	 * @param labelName 标签名称
	 * @param requestContext 请求信息
	 * @throws IdMException IDM异常
	 */
	boolean deleteLabel(String labelName, RequestContext requestContext)
			throws IdMException;

	/**
	 * 通过labelobject获取标签名称
	 * 
	 * @return 标签名称列表
	 */
	List<String> getLabelNames(ICustomFieldBusinessObject labelableObject,
			RequestContext requestContext) throws IdMException;

	/**
	 * Pages labels that match the filter for the given user.
	 */
	PagedList pagedLabels(User user, SearchFilter filter, RequestContext requestContext) throws IdMException;

	/**
	 * Pages label-to-object mappings, not the labels themselves; a mapping id from here is what
	 * removeMappingById takes.
	 */
	PagedList pagedLabelMappings(User user, SearchFilter filter, RequestContext requestContext) throws IdMException;

	/**
	 * 给对象分配标签
	 * @param labelName 要分配的标签名称
	 * @param labelObject 被分配标签的对象
	 * @param coApp 应用
	 */
	void assignLabel(String labelName, ICustomFieldBusinessObject labelObject,
			User user, CoApp coApp, RequestContext requestContext) throws IdMException;

	/**
	 * @param labelName 标签名称
	 * @param labelObject 被分配标签的对象
	 * @param requestContext IDM上下文对象
	 */
	void removeObjectLabel(String labelName,
			ICustomFieldBusinessObject labelObject,
			RequestContext requestContext) throws IdMException;

	/**
	 * Removes a single mapping by its id; the boolean reports the outcome.
	 */
	boolean removeMappingById(int mappingId, RequestContext requestContext)
			throws IdMException;
}
