/*
 * Saves, updates and pages MessageData records through the database accessor of the IDSContext
 * that start supplies. start must run before add, update or pagedList, because idsCtx is set only
 * there. add and update catch IdMException from the accessor, log it and return false, while
 * pagedList lets it propagate to the caller.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.MessageData;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class MessageDataManager implements IMessageDataManager, IContextModule {

	private static final Logger logger = Logger.getLogger(MessageDataManager.class);

	/**
	 * Stays null until start is called, and each of add, update and pagedList dereferences it.
	 */
	private IDSContext idsCtx;

	public MessageDataManager() {
	}

	public boolean add(MessageData messageData) throws IdMException {
		try {
			idsCtx.getDbAccessor().save(messageData);
			return true;

		} catch (IdMException e) {
			logger.error("failed to save new MessageData [" + messageData + "] .", e);
			return false;
		}
	}

	public boolean update(MessageData messageData) throws IdMException {
		try {
			idsCtx.getDbAccessor().update(messageData);
			return true;

		} catch (IdMException e) {
			logger.error("failed to update MessageData [" + messageData + "] .", e);
			return false;
		}
	}

	public PagedList pagedList(SearchFilter sf) throws IdMException {
		// The SearchFilter is passed through as is, so its conditions and paging decide the
		// returned page.
		return idsCtx.getDbAccessor().pagedObjs(MessageData.class, sf);
	}

	public void start(IDSContext idsCtx) throws IdMException {
		logger.info("MessageDataManager [" + this + "]  start .");
		this.idsCtx = idsCtx;
	}

	public String getConsoleName() {
		return this.getClass().getSimpleName();

	}

	public void stop() {
		logger.info("MessageDataManager [" + this + "]  stop .");

	}

}
