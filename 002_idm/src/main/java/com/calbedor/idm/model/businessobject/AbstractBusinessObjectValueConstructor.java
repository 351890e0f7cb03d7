/*
 * Base for constructors that recompute user custom-field values through a pluggable fetcher and
 * save the users whose data changed. start loads the fetcher class named in the definition and
 * registers two error events. execute and refreshMemoObjs reload the definition and its custom
 * fields from the manager; subclasses then pass users through the fetcher and hand the results to
 * update. update compares a digest of each user's relationships, and the user's change logs
 * against the custom fields, to decide what to write, then records one summary log entry. getMode
 * and getExtraUserNames read run options from the current definition.
 */
package com.calbedor.idm.model.businessobject;

import com.calbedor.dev4.exception.ClassException;
import com.calbedor.dev4.exception.UnknownException;
import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.dev4.util.reflect.ClassUtil;
import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Relationship;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractBusinessObjectValueConstructor
		implements
			IBusinessObjectValueConstructor {
	private static final Logger LOG = Logger
			.getLogger(AbstractBusinessObjectValueConstructor.class);
	protected IDSContext idsCtx;
	protected BusinessObjectValueConstructorDefinition definition;
	protected IBusinessObjectValueFetcher fetcher;
	
	/**
	 * Cached fields for this definition. refreshMemoObjs loads them only while the list is null or
	 * empty, and hasChanged matches change-log keys against their names.
	 */
	protected List<CustomField> customFields;
	/**
	 * Looked up lazily from the context on the first refresh, not in start.
	 */
	protected IBusinessObjectValueConstructorManager boValueMgr;
	
	
	/**
	 * Must run before execute, since it stores the context and definition that every later step
	 * reads.
	 */
	public void start(IDSContext idsCtx,
			BusinessObjectValueConstructorDefinition definition)
			throws IdMException {
		this.idsCtx = idsCtx;
		this.definition = definition;

		String fetcherClass = definition.getFetcherClass();
		Class clazz = null;
		// Reset first so a failed lookup or instantiation leaves no earlier fetcher behind. The
		// two errors below are logged but not rethrown, so start continues with fetcher null.
		fetcher = null;
		LOG.info("About to init BusinessObjectValueFetcher by fetcherClass: "
				+ fetcherClass);
		try {
			clazz = ClassUtil.getClassByName(fetcherClass);
			this.fetcher = (IBusinessObjectValueFetcher) ClassUtil
					.createInstance(clazz);
			fetcher.start(idsCtx);
			LOG.info("init BusinessObjectValueFetcher successfully: " + fetcher);
		} catch (ClassException e) {
			LOG
					.error(
							"Create class by className[" + fetcherClass
									+ "] error", e);
		} catch (UnknownException e) {
			LOG.error("Create Object by class[" + clazz + "] className["
					+ fetcherClass + "] error", e);
		}
		
		// Both events are registered with the same two parameter keys, USER and ERRORMSG.
		Map<String, String> rebuildUserErrorEvent = new HashMap<String, String>();
		rebuildUserErrorEvent.put("USER", "用户对象");
		rebuildUserErrorEvent.put("ERRORMSG", "错误信息");
		idsCtx.getEventManager().registerEvent("RebuildUserErrorEvent",
				"获取用户数据错误事件", rebuildUserErrorEvent);
		
		Map<String, String> checkUserErrorEvent = new HashMap<String, String>();
		checkUserErrorEvent.put("USER", "用户对象");
		checkUserErrorEvent.put("ERRORMSG", "错误信息");
		idsCtx.getEventManager().registerEvent("CheckUserErrorEvent",
				"校验用户数据错误事件", checkUserErrorEvent);
	}
	
	public void stop() {
		// Null when start could not load or instantiate the fetcher class.
		if (fetcher != null) {
			fetcher.stop();
		}
	}

	public BusinessObjectValueConstructorDefinition getDefinition() {
		return definition;
	}

	public void execute() {
		
		try {
			// Refreshes first so the logging and definition.start() below use the stored
			// definition rather than the copy passed to start.
			refreshMemoObjs();
			LOG.info("definition:"+this.definition);
			LOG.info("boValueMgr.countCustomFields(definition.getId() :"+ boValueMgr.countCustomFields(definition
					.getId()));
			LOG.info("boValueMgr.listCustomFields(definition.getId()) :"+ boValueMgr.listCustomFields(definition
					.getId()));
			LOG.info("customFields:"+this.customFields);
			definition.start();
		} catch (Throwable e) {
			LOG.error("", e);
			// Any failure, including a missing manager, marks the definition failed instead of
			// propagating to the caller.
			definition.failed();
		}
	}
	
	protected void refreshMemoObjs() {
		try {
			if (boValueMgr == null)
				boValueMgr = idsCtx.getBusinessObjectValueConstructorManager();
			// A non-empty list is kept for the life of the object, so fields added later are not
			// picked up; an empty list is queried again on each call.
			if (customFields == null || customFields.size() == 0) {
				customFields = boValueMgr.listCustomFields(definition.getId());
			}
		} catch (Throwable e) {
			LOG.error("Find CustomFields by definition[" + definition
					+ "] fail ", e);
		}
		try {
			// Replaces the definition with the stored copy so edits to mode and properties take
			// effect on the next pass; if the lookup throws, the previous definition is kept.
			definition = boValueMgr.find(this.definition.getId());
		} catch (Throwable e) {
			LOG.error("", e);
		}
	}

	/**
	 * 同步保存修改后的用户对象，如果没有改变 则不保存
	 * 
	 * @param objects
	 */
	protected void update(List<ICustomFieldBusinessObject> objects) {
		// Null or empty input returns before the summary log entry is written.
		if (objects == null || objects.size() == 0) {
			LOG.info("objects is null .return and no save .");
			return;
		}
		List<ICustomFieldBusinessObject> updatedObj = new ArrayList<ICustomFieldBusinessObject>();
		int relationshipChanged = 0;
		for (ICustomFieldBusinessObject bo : objects) {
			// Only User instances are handled. Other objects are skipped but still counted in the
			// total size logged at the end.
			if (bo == null || !(bo instanceof User)) {
				continue;
			}
			User user = (User) bo;
			//begin update relationship.
			List<Relationship> relationships = bo.getRelationships();
			
			// The digest covers the JSON form of the relationship list, so any change in content
			// or order gives a different string and triggers a refresh.
			String newRelationship = buildMD5(relationships);
			boolean haschangedRelationships = !newRelationship.equals(user.getRelationship());
			
			if( LOG.isDebugEnabled()){
				LOG
					.debug("user has changed ["+ haschangedRelationships +"] relationship [" + relationships + "]. ");
			}
			try {
				if (haschangedRelationships) {
					this.idsCtx.getRelationshipManager().refresh(relationships, user);
					relationshipChanged++;
				}
			} catch (Throwable t) {
				LOG.error("error to save relationships [" + relationships
						+ "] for bo [" + bo + "] .", t);
			}
			// Stored on the user after the refresh attempt, so later passes compare against this
			// digest.
			user.setRelationship(newRelationship);
			
			
			
			//update obj.
			boolean haschanged = hasChanged(user);
			if( LOG.isDebugEnabled()){
				LOG
					.debug("user [" + user + "] has changed ["+ haschanged +"] for ["+ customFields + "] . ");
			}
			try {
				// Saved as the system user. A failure is logged for that user only, and the loop
				// goes on to the next object.
				if (haschanged) {
					this.idsCtx.getServiceContext().getUserService().updateUserAndFilter(user, UserCreator.createSystemUser(), null, RequestContext.getLocalRequestContext("SYSTEM"));
					
					updatedObj.add(user);
				}
			} catch (Throwable e) {
				LOG.error("error to save all objects.", e);
			}
		}
		if( LOG.isDebugEnabled()){
			LOG
				.debug("objects : " + objects + ", updatedObj : "+updatedObj);
		}
		// The summary entry reports updated users against all objects passed in, for example 3 of
		// 1000, plus the number of relationship refreshes.
		LOG.info("success to save all objects .");
		
		//记录日志
		idsCtx.getLogManager().log("构造并更新用户数据", "SYSTEM", (byte) 4, "localhost" , null, 0, "IDS", null, "通过身份构造器构造用户成功，并更新入库，fetcher["+ this.fetcher +"], BOdefinition [" + this.definition+ "], 实际更新的用户总数[" +updatedObj.size()+"]，构造的用户总数["+objects.size()+"]. 更新了[" +relationshipChanged+"]用户的关系数据", LogUtil.getCaller(), "");
	}

	/**
	 * 生成关系的摘要
	 * @param relationships
	 * @return
	 */
	private String buildMD5(List<Relationship> relationships) {
		MD5Encryption md5 = new MD5Encryption();
		return md5.encrypt(JSONUtil.toJSONArray(relationships));
	}

	/**
	 * 校验用户是否被修改
	 * @param user
	 * @return
	 */
	private boolean hasChanged(User user) {
		// True only when some change-log key equals a custom field name. For example, change logs
		// {mobile} with fields [mobile, dept] give true, while {email} gives false; no change logs
		// or no fields give false.
		if (user.getChangeLogs() == null || user.getChangeLogs().isEmpty()) {
			return false;
		}
		if (customFields == null || customFields.size() == 0) {
			return false;
		}
		for (CustomField customfield : customFields) {
			if(user.getChangeLogs().containsKey(customfield.getFieldName()) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取执行模式
	 * include or exclude
	 * @return
	 */
	protected final String getMode() {
		if( LOG.isDebugEnabled()){
			LOG.debug("mode : "+ definition.getMode());
		}
		// An empty mode defaults to exclude, so the extra user names are filtered out rather than
		// selected.
		if (StringHelper.isEmpty(this.definition.getMode())) {
			return "exclude";
		} else {
			return this.definition.getMode();
		}
	}
	
	/**
	 *　获取额外设置的用户名
	 * @return
	 */
	protected List getExtraUserNames(){
		
		// Splits the definition's properties on commas to get the user names that the mode applies
		// to.
		List extraUserNames = StringHelper.splitToList(this.definition.getProperties(), ",");
		if( LOG.isDebugEnabled()){
			LOG.debug("extraUserNames : " + extraUserNames);
		}
		return extraUserNames;
	}
}
