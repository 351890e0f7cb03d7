/*
 * Storage for queued MessageData records: save adds a record, update writes back its status, and
 * load returns unprocessed records for the background worker.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.MessageData;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * adapter
 */
public interface IMessageDataAdapter {
	boolean save(MessageData messageData) throws IdMException;

	boolean update(MessageData messageData) throws IdMException;

	/**
	 * 
	 * @return 返回未处理过的MessageData集合
	 * @throws IdMException 
	 */
	List<MessageData> load() throws IdMException;
}
