package com.calbedor.idm.model.user;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.MessageData;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * Callers should check the boolean result of add and update, since an implementation may report
 * failure that way instead of throwing.
 */
public interface IMessageDataManager {

	/**
	 * 描述:新增一个messageData<br>
	 * @param messageData
	 * @return 若添加成功返回 true
	 * @throws IdMException 
	 */
	public boolean add(MessageData messageData) throws IdMException;

	/**
	 * 描述:更新一个messageData<br>
	 * @param messageData
	 * @return 若更新成功返回 true
	 * @throws IdMException 
	 */
	public boolean update(MessageData messageData) throws IdMException;

	/**
	 * 描述 : 获取ＭessageData　分页列表<br>
	 * @param sf
	 * @return
	 * @throws IdMException 
	 */
	public PagedList pagedList(SearchFilter sf) throws IdMException;

}
