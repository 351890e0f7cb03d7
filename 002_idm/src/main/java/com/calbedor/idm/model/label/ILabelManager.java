package com.calbedor.idm.model.label;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Label;
import com.calbedor.idm.data.bo.LabelMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 
 * <p>Description: label管理接口</p>
 * @see com.calbedor.idm.data.bo.Label
 */
public interface ILabelManager {
	/**
	 * 根据传入的标签对象，向数据库添加标签对象
	 * @param label 
	 * @throws IdMException
	 */
	public void add(Label label) throws IdMException;

	/**
	 * 删除一个Label对象
	 * @param label
	 * @throws IdMException
	 */
	public void delete(Label label) throws IdMException;

	/**
	 * 通过标签名，查询该标签
	 * 
	 * @param labelName
	 * @return Label
	 */
	public Label findLabel(String labelName) throws IdMException;

	/**
	 * 更新Label对象
	 * 
	 * @param label 要更新的标签对象
	 */
	public void updateLabel(Label label) throws IdMException;

	/**
	 * 分页返回Label
	 * @param sf  
	 * @return PagedList 返回Label列表
	 * @throws IdMException
	 */
	PagedList pagedLabels(SearchFilter sf) throws IdMException;

	/**
	 * 返回Label List
	 * @param sf
	 * @return 返回Label列表
	 * @throws IdMException
	 */
	List<Label> listLabels(SearchFilter sf) throws IdMException;


	/**
	 * 添加一条标签与用户的映射关系
	 * @param labelMapping
	 * @throws IdMException
	 */
	public void addLabelMapping(LabelMapping labelMapping)
			throws IdMException;

	/**
	 * Returns the mapping whose id equals mappingId.
	 */
	public LabelMapping findLabelMappingById(int mappingId) 
			throws IdMException ;
	
	/**
	 * 移除一条标签与用户的映射关系 
	 * @param mapping
	 */
	public void remove(LabelMapping mapping) throws IdMException;
	
	/**
	 * 移除标签与用户的映射关系 
	 * @param objectType
	 * @param attributeName
	 * @param attributeValue
	 * @throws IdMException
	 */
	public void remove(String objectType, String attributeName,
			String attributeValue) throws IdMException;
	
	/**
	 * 按照传入的筛选条件批量删除映射对象
	 * @param sf
	 * @return 删除成功条数
	 * @throws IdMException
	 */
	public int remove(SearchFilter sf) throws IdMException;

    /**
     * 分页返回标签与用户映射对象
     * @param sf
     * @return
     * @throws IdMException
     */
	public PagedList pagedLabelMappings(SearchFilter sf)
			throws IdMException;

	/**
	 * 判断是否已存在标签与用户的映射关系对象
	 * @param objectType
	 * @param labelName
	 * @param attributeName
	 * @param attributeValue
	 * @return true 当前映射对象已存在，false 当前映射不存在。
	 * @throws IdMException
	 */
    public boolean isExistLabelMapping( String objectType ,  String labelName,  
            String attributeName ,  String attributeValue ) throws IdMException;
}
