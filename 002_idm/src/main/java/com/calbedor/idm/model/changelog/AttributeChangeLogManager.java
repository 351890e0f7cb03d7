/*
 * Stores and queries attribute change logs through the context's database accessor. record turns
 * an object's changed attributes into log rows, keeping only attributes whose custom-field
 * metadata has auditing turned on, and stamps every row of one call with a shared random recordId.
 * fail later uses that id to mark every row of the batch FAIL. The pagedList overloads either
 * build a SearchFilter from the given criteria or take one ready-made, and return a page of
 * AttributeChangeLog rows.
 */
package com.calbedor.idm.model.changelog;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.manager.ICustomFieldMetaDataManager;
import com.calbedor.idm.system.constant.ChangeLogConst;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.PasswordUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用户属性变更历史管理
 */
public class AttributeChangeLogManager implements IAttributeChangeLogManager,
		IContextModule 
{

	private static final Logger logger = Logger
			.getLogger(AttributeChangeLogManager.class);

	private IDBAccessor dbAccessor;
	private ICustomFieldMetaDataManager metaDataManager;
	private IDSContext idsCtx;

	/**
	 * The accessor and metadata manager are taken from the context once, here, so the context must
	 * already provide them; start later replaces only the context reference.
	 */
	public AttributeChangeLogManager(IDSContext idsCtx) 
	{
		this.idsCtx = idsCtx;
		this.dbAccessor = idsCtx.getDbAccessor();
		this.metaDataManager = idsCtx.getCustomFieldMetaDataManager();
	}

	public void add(AttributeChangeLog changeLog) throws IdMException 
	{
		dbAccessor.save(changeLog);
	}

	public void update(AttributeChangeLog changeLog) throws IdMException 
	{
		dbAccessor.update(changeLog);
	}

	public void delete(AttributeChangeLog changeLog) throws IdMException 
	{
		dbAccessor.delete(changeLog);
	}

	public PagedList pagedList(String attrName,boolean likeMode, int startPos, int maxResult) throws IdMException 
	{
		SearchFilter sf = new SearchFilter();
		// An empty attrName adds no condition, so the query returns all logs; likeMode chooses
		// between like and exact matching on the name.
		if (!StringHelper.isEmpty(attrName)) 
		{
			sf.addCondition(likeMode?"like":"=", "attrName", attrName);
		}
		sf.setStartPos(startPos);
		sf.setMaxResults(maxResult);

		return dbAccessor.pagedObjs(AttributeChangeLog.class, sf);
	}

	public AttributeChangeLog userAttrChangeLogById(String id) throws IdMException 
	{
		AttributeChangeLog changeLog = (AttributeChangeLog) dbAccessor.findObj(AttributeChangeLog.class, "id", id);
		return changeLog;
	}

	public PagedList pagedList(int startPos, int maxResult) 
	{
		SearchFilter sf = new SearchFilter();
		sf.setStartPos(startPos);
		sf.setMaxResults(maxResult);
		return dbAccessor.pagedObjs(AttributeChangeLog.class, sf);
	}

	public PagedList pagedList(long begin, long end, String changedObjectKey,
			String[] attrNames, String operator, String operatorType,
			String clientIp, int startPos, int maxResult) 
	{
		SearchFilter sf = new SearchFilter();
		sf = buildFilter(begin, end, changedObjectKey, attrNames, operator,
				operatorType, clientIp);
		sf.setStartPos(startPos);
		sf.setMaxResults(maxResult);
		// Results come newest first by updatedTime.
		sf.addDescOrder("updatedTime");
		return dbAccessor.pagedObjs(AttributeChangeLog.class, sf);
	}

	public PagedList pagedList(SearchFilter sf) throws IdMException
	{
		return dbAccessor.pagedObjs(AttributeChangeLog.class, sf);
	}
	
	private SearchFilter buildFilter(long from, long to,
			String changedObjectKey, String[] attrNames, String operator,
			String operatorType, String clientIp) 
	{
		SearchFilter sf = new SearchFilter();
		// 时间范围
		if (from > 0 && to > 0) 
		{
			sf.addBetweenCondition("updatedTime", Long.valueOf(from), Long.valueOf(to));
		}
		if (!StringHelper.isEmpty(changedObjectKey))
		{
			sf.addCondition("=", "changedObjectKey", changedObjectKey);
		}
		// attrNames must not be null. An empty array adds no attribute condition, and a non-empty
		// one matches any of its names.
		if (attrNames.length > 0) 
		{
			sf.addCondition("in", "attrName", attrNames);
		}
		// operator is matched with like, while operatorType and clientIp need exact matches; each
		// empty value is left out of the filter.
		if (!StringHelper.isEmpty(operator))
		{
			sf.addCondition("like", "operator", operator);
		}
		if (!StringHelper.isEmpty(operatorType))
		{
			sf.addCondition("=", "operatorType", operatorType);
		}
		if (!StringHelper.isEmpty(clientIp)) 
		{
			sf.addCondition("=", "clientIp", clientIp);
		}
		return sf;
	}

	public String record(IRecordable recorableObject, RequestContext requestContext) throws IdMException 
	{
		// Past this point recorableObject must report a non-null type, and a type of "User" makes
		// the object be cast to User. requestContext is used without a check once a change map is
		// found, so callers must pass one.
		if (null == recorableObject) return null;
		//内置管理员不进行用户属性变更日志记录
		if(recorableObject.getChangedObjectType().equals("User") && ((User) recorableObject).isBuildAdmin()) 
		{
			if(logger.isDebugEnabled()) 
			{
				logger.debug("recorableObject is build admin ,so return.");
			}
			return null;
		}
		
		// Each map value is one attribute's change log; the keys are not used.
		Map changeLogs = recorableObject.getAllChangedAtrribute();

		if(logger.isDebugEnabled()) 
		{
			logger.debug(new StringBuilder("get changeLogs[").append(changeLogs).append("] from recorableObject[").append(recorableObject.toString()).append("].").toString());
		}
		if (null == changeLogs) 
		{
			return null;
		}
		// The operator type is the user type unless a co-app other than ids made the request. An
		// empty coAppName or "ids" gives the user type, while "mail" gives the co-app type.
		String operatorType = ChangeLogConst.OPERTORTYPE_USER;
		if(!StringHelper.isEmpty(requestContext.getCoAppName()) && !"ids".equals(requestContext.getCoAppName())) 
		{
			operatorType = ChangeLogConst.OPERTORTYPE_COAPP;
		}
		//获取开启审核的字段
		List needAuditCustomFields = listAuditCustomFields(recorableObject);
		// One random 16-character id is shared by every row written in this call, so fail can find
		// them together. It is returned even when no attribute qualifies and nothing is saved,
		// including for an empty change map.
		String recordId = PasswordUtil.getRandomPassword(16);
		Iterator iter = changeLogs.entrySet().iterator();
		while(iter.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) iter.next();
			AttributeChangeLog changeLog = (AttributeChangeLog) entry.getValue();
			// An attribute is recorded only if some audit-enabled field has the same field name,
			// so a change to an unaudited field leaves no row.
			boolean isRecord = false;
			//查看字段名称是否在开启审计字段中
			for(int i=0;i<needAuditCustomFields.size();i++) 
			{
				CustomField customField = (CustomField)needAuditCustomFields.get(i);
				if(customField.getFieldName().equals(changeLog.getAttrName())) 
				{
					isRecord = true;
					break;
				}
			}
			if(!isRecord) 
			{
				continue;
			}
			try 
			{
				changeLog.setChangedObjectType(recorableObject.getChangedObjectType());
				changeLog.setChangedObjectKey(recorableObject.getChangedObjectKey());
				changeLog.setSsoId(requestContext.getServerSessionId());
				changeLog.setClientIp(requestContext.getClientIP());
				changeLog.setOperator(requestContext.getUserName());
				changeLog.setOperatorType(operatorType);
				changeLog.setCoAppName(StringHelper.isEmpty(requestContext.getCoAppName())?"ids":requestContext.getCoAppName());
				// Each row gets its own timestamp, taken as it is saved, while the recordId stays
				// the same across the call.
				changeLog.setUpdatedTime(System.currentTimeMillis());
				changeLog.setRecordId(recordId);
				changeLog.setStatus("SUCCESS");
				changeLog.setCaller(LogUtil.getCaller());
				add(changeLog);
				if(logger.isDebugEnabled()) 
				{
					logger.debug(new StringBuilder("add changeLog[").append(changeLog).append("] success,while recorableObject[").append(recorableObject.toString()).append("].").toString());
				}
			}
			catch (IdMException e) 
			{
				logger.error("Record changeLog error", e);
				// A save failure stops the loop and returns null; rows already saved in this call
				// keep status SUCCESS and their recordId.
				return null;
			}
		}
		return recordId;
	}

	/**
	 * 查询出开启审核的自定义字段
	 * @param recorableObject
	 * @throws IdMException
	 */
	private List listAuditCustomFields(IRecordable recorableObject)	throws IdMException 
	{
		// The only search condition asks the metadata manager for fields with needAudit set to
		// true.
		Map<String,Object> searchMap = new HashMap<String,Object>();
		searchMap.put("needAudit", true);
		// The entity class is found by adding the object type to the com.calbedor.idm.data.bo package,
		// for example "User" becomes com.calbedor.idm.data.bo.User. An unknown type gives an empty
		// list, so nothing is recorded for it.
		Class clazz = ClassUtil.getClassByName(new StringBuilder("com.calbedor.idm.data.bo.").append(recorableObject.getChangedObjectType()).toString());
		if(clazz == null) 
		{
			if(logger.isDebugEnabled()) 
			{
				logger.debug(new StringBuilder("get clazz is null by objectType[").append(recorableObject.getChangedObjectType()).append("]").toString());
			}
			return new ArrayList();
		}
		List<CustomField> customField = metaDataManager.listMetaData(clazz, true, true, searchMap);
		return customField;
	}

	public void fail(String recordId) throws IdMException 
	{
		recordStatus(recordId, "FAIL");
	}

	/**
	 * 记录变更日志状态信息
	 * @param recordId
	 * @param status
	 * @throws IdMException
	 */
	private void recordStatus(String recordId,String status) throws IdMException 
	{
		// An empty recordId is only logged, and no row changes.
		if(StringHelper.isEmpty(recordId)) 
		{
			logger.warn(new StringBuilder("get info recordId is empty,while status[").append(status).append("].").toString());
			return;
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("recordId", recordId);
		
		// Every row that carries the recordId gets the new status, and if there are none, nothing
		// happens.
		PagedList pagedChangeLogs = dbAccessor.pagedObjs(AttributeChangeLog.class, sf);
		if(pagedChangeLogs==null || pagedChangeLogs.getItemTotal()<=0) 
		{
			return;
		}
		List changeLogs = pagedChangeLogs.getItems();
		for(int i=0;i<changeLogs.size();i++) 
		{
			AttributeChangeLog changeLog = (AttributeChangeLog)changeLogs.get(i);
			// Each row is updated on its own, so one failed update is logged and the remaining
			// rows still get the status.
			try 
			{
				changeLog.setStatus(status);
				update(changeLog);
				if(logger.isDebugEnabled()) 
				{
					logger.debug(new StringBuilder("update changeLog[").append(changeLog).append("] success,while changeLog status [").append(status).append("].").toString());
				}
			}
			catch (IdMException e)
			{
				logger.error("update changeLog error", e);
			}
		}
	}
	/**
	 * Only the context reference is replaced; the accessor and metadata manager set by the
	 * constructor stay as they were.
	 */
	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
	}

	public String getConsoleName() {
		return this.getClass().getSimpleName();
	}

	public void stop() {

	}

	public AttributeChangeLog find(int id) throws IdMException 
	{
		SearchFilter sf = new SearchFilter();
		// Looks up by numeric id and returns the first match, or null when there is none.
		sf.addCondition("=", "id", Integer.valueOf(id));
		List attrchangeLogs = dbAccessor.findObjs(AttributeChangeLog.class, sf);
		if(null==attrchangeLogs || attrchangeLogs.size()==0)
			return null;
		return (AttributeChangeLog)attrchangeLogs.get(0);
	}


	
}
