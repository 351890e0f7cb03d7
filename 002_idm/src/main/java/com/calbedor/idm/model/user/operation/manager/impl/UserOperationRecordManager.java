/*
 * Writes and reads audit records of user operations, using the accessor taken from the context at
 * construction. save builds a record from a user, an application and an operation along with
 * request details, then stores it and logs any IdMException instead of throwing it. batchAdd
 * stores many records at once and logs anything thrown. pagedList sorts by descending id when the
 * filter names no order. add and get pass straight through to the accessor.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.bo.UserOperationRecord;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IUserOperationRecordManager;

import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationRecordManager implements IUserOperationRecordManager,
		IContextModule {
	private IDBAccessor dbAccessor;
	private final static Logger logger = Logger
			.getLogger(UserOperationRecordManager.class);
	public UserOperationRecordManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}

	@Override
	public void save(String ssoSessionId,String operationIP,long operationTime,User user,CoApp coapp,UserOperation operation,
			String tags,String objectGUID,String referURL,String operationURI){
		UserOperationRecord record = new UserOperationRecord();
		// The user, coapp and operation arguments are dereferenced without checks, so a null for
		// any of them throws NullPointerException before anything is stored.
		record.setUserId(user.getUserId());
		record.setUserName(user.getUserName());
		record.setCoAppId(coapp.getCoAppId());
		record.setCoAppName(coapp.getCoAppName());
		record.setObjectGUID(objectGUID);
		record.setOperateIP(operationIP);
		record.setOperateTime(operationTime);
		// Both URL strings pass through StringHelper.adjustLength with 1020 before storage, and
		// the parameters are reassigned, so the adjusted values are the ones that get stored.
		referURL = StringHelper.adjustLength(referURL, 1020);
		operationURI = StringHelper.adjustLength(operationURI, 1020);
		record.setOperateURI(operationURI);
		record.setReferURL(referURL);
		record.setOperationCode(operation.getOperationCode());
		record.setOperationName(operation.getOperationName());
		record.setSsoSessionId(ssoSessionId);
		record.setTags(tags);
		// createdTime is the moment of saving, taken from the system clock, while operateTime is
		// the caller-supplied operationTime. The two can differ, for example when records are
		// saved after the request that caused them.
		record.setCreatedTime(System.currentTimeMillis());
		try {
			// A failed save is logged with the record and not rethrown, unlike add below, which
			// lets IdMException propagate.
			dbAccessor.save(record);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to save recod [").append(record).append("].").toString(),e);
		}
	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		// With no order given, the filter gets "id desc", so pages come in descending id order.
		// The caller's filter object is changed in place, so reusing it keeps that ordering.
		if (StringHelper.isEmpty(sf.getOrderBy())) {
			sf.addOrderBy("id", "desc");
		}
		return dbAccessor.pagedObjs(UserOperationRecord.class, sf);
	}

	@Override
	public void add(UserOperationRecord record) throws IdMException {
		dbAccessor.save(record);
		
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationRecordManager [")
		.append(this).append("] start .").toString());
		
	}

	@Override
	public String getConsoleName() {
		return getClass().getSimpleName();
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationRecordManager [")
		.append(this).append("]  stop .").toString());
		
	}

	@Override
	public void batchAdd(List<UserOperationRecord> records) {
		try {
			// Catches Throwable, Errors included, so no failure in bulkSave ever reaches the
			// caller. Only a log entry shows that the batch was not stored.
			dbAccessor.bulkSave(records);
		} catch (Throwable e) {
			logger.error("failed to bulkSave records .", e);
		}
	}

	@Override
	public UserOperationRecord get(int id) throws IdMException {
		return dbAccessor.findObj(UserOperationRecord.class, "id", id);
	}
}
