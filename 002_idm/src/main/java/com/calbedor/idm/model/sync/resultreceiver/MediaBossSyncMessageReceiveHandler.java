/*
 * Handles synchronization messages for one target application through hook methods of its base
 * class. Every before-hook returns an empty string and every after-hook returns the reason it
 * received unchanged. Two hooks also write rows with native SQL through the inherited context's
 * database accessor: afterAddUser adds a user-type mapping, and afterLog adds an action-log row.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

public class MediaBossSyncMessageReceiveHandler extends AbstractSyncMessageReceiveHandler {		
	
	@Override
	protected String beforeCheckGroupExistAndAdd(String groupMsg, Group group, String targetCoApp, boolean isUpdate) {	
		return "";
	}
	
	@Override
	protected String afterCheckGroupExistAndAdd(String reason, String groupMsg, Group group, String targetCoApp,
			boolean isUpdate) {
		return reason;		
	}
	
	@Override
	protected String beforeAssignUserToGroup(User user, Group group, String sourceName, String command) {
		return "";
	}

	@Override
	protected String afterAssignUserToGroup(String reason, User user, Group group, String sourceName, String command) {
		return reason;
	}

	@Override
	protected String beforeAddUser(String userMsg, String userName, User user, String targetCoApp) {
		return "";
	}
	
	@Override
	protected String afterAddUser(String reason, String userMsg, String userName, User user, String targetCoApp) {
		// The mapping row is inserted only when the reason passed in is empty. Any non-empty
		// reason skips the insert and is returned as it is.
		if (StringHelper.isEmpty(reason)) {
			Map<String, Object> param = new HashMap<String, Object>();
			long now = System.currentTimeMillis();
			param.put("CREATEDTIME", now);
			param.put("CREATEDUSER", null);
			param.put("CREATEDUSERID", 0);
			param.put("CREATEDUSERNICKNAME", null);
			param.put("LASTMODIFIEDTIME", now);
			param.put("LASTMODIFIEDUSER", null);
			param.put("CREATEDUSERNICKNAME", null);
			param.put("LASTMODIFIEDUSERID", 0);
			param.put("TYPENAME", "社内用户");
			param.put("USERNAME", userName);
			
			// TYPEID comes from the first TRSAAA_USERTYPE row whose TYPENAME matches, picked with
			// rownum = 1. If no row matches, the subquery yields null. The rownum and sequence
			// nextval syntax require a database that supports them.
			idsCtx.getDbAccessor().executeNativeSQL(null, 
					"insert into TRSAAA_USERTYPEMAPPING (ID,CREATEDTIME,CREATEDUSER,CREATEDUSERID,CREATEDUSERNICKNAME,LASTMODIFIEDTIME,LASTMODIFIEDUSER,LASTMODIFIEDUSERID,TYPEID,TYPENAME,USERNAME)"
					+ " values (hibernate_sequence.nextval,:CREATEDTIME,:CREATEDUSER,:CREATEDUSERID,:CREATEDUSERNICKNAME,:LASTMODIFIEDTIME,:LASTMODIFIEDUSER,:LASTMODIFIEDUSERID,(select ID from TRSAAA_USERTYPE where TYPENAME = :TYPENAME and rownum = 1),:TYPENAME,:USERNAME)"
					, param);
		}
		
		return reason;
	}
	
	@Override
	protected String beforeUpdateUser(String userMsg, String userName, User user, String targetCoApp) {
		return "";
	}
	
	@Override
	protected String afterUpdateUser(String reason, String userMsg, String userName,
			User user, String targetCoApp) {
		return reason;
	}

	@Override
	protected String beforeDeleteUser(String userMsg, String userName, String targetCoApp) {
		return "";
	}
	
	@Override
	protected String afterDeleteUser(String reason, String userMsg, String userName, String targetCoApp) {		
		return reason;
	}

	@Override
	protected String beforeUpdateGroup(String groupMsg, String groupName, Group group,
			String targetCoApp, boolean exist) {
		return "";
	}
	
	@Override
	protected String afterUpdateGroup(String reason, String groupMsg, String groupName,
			Group group, String targetCoApp, boolean exist) {
		return reason;
	}

	@Override
	protected String beforeDeleteGroup(String groupMsg, String groupName, String targetCoApp) {
		return "";
	}
	
	@Override
	protected String afterDeleteGroup(String reason, String groupMsg, String groupName, String targetCoApp) {		
		return reason;
	}
	
	/**
	 * Records every sync log call as one ACTIONLOGS row, with the ID taken from
	 * hibernate_sequence. Creator and operator fields are null or zero and the remote address is
	 * localhost, because no request user is involved.
	 */
	@Override
	protected void afterLog(String objMsg, String objName, String objType,
			String command, String commandDesc, int result, String err) {
		Map<String, Object> param = new HashMap<String, Object>();
		long now = System.currentTimeMillis();
		param.put("CREATEDTIME", now);
		param.put("CREATEDUSER", null);
		param.put("CREATEDUSERID", 0);
		param.put("CREATEDUSERNICKNAME", null);
		param.put("LASTMODIFIEDTIME", now);
		param.put("LASTMODIFIEDUSER", null);
		param.put("LASTMODIFIEDUSERID", 0);
		// LogUtil.getCaller is evaluated inside this hook, so the stored caller stack reflects
		// this call path.
		param.put("CALLERSTACKBRIEF", LogUtil.getCaller());
		param.put("ERRORMSG", err);
		param.put("EXTENDFIELD1", command);
		param.put("EXTENDFIELD2", objName);
		param.put("EXTENDFIELD3", commandDesc);
		param.put("ISSCORED", 0);
		param.put("LOGLEVEL", "INFO");
		param.put("OBJDESC", null);
		param.put("OBJID", 0);
		param.put("OBJNAME", objName);
		param.put("OBJTYPE", "trs3a.sync");
		// Built from objType and result. For example, GROUP with 0 gives
		// trs3a.sync.group.success.log, and a user entry with -1 gives trs3a.sync.user.fail.log.
		// Any non-zero result counts as a failure.
		param.put("OPERDESC", new StringBuilder().append("GROUP".equals(objType) ? "trs3a.sync.group" : "trs3a.sync.user").append(result == 0 ? ".success" : ".fail").append(".log").toString());
		param.put("OPERTITLE", "GROUP".equals(objType) ? "trs3a.sync.group" : "trs3a.sync.user");
		param.put("OPERTYPE", "GROUP".equals(objType) ? "trs3a.sync.group" : "trs3a.sync.user");
		param.put("OPERUSERID", 0);
		param.put("OPERUSERNAME", null);
		param.put("PROXYIPS", null);
		param.put("REMOTEADDR", "localhost");
		// Matches OPERDESC: only a result of exactly 0 is stored as SUCCESS.
		param.put("RESULT", result == 0 ? "SUCCESS" : "FAIL");
		param.put("ROOTLOGID", 0);
		param.put("SPENTTIME", 0);
		param.put("STARTTIME", now);
		param.put("SYSFLAG", null);
		param.put("USERAGENT", null);
		
		idsCtx.getDbAccessor().executeNativeSQL(null, 
				"insert into ACTIONLOGS (ID,CREATEDTIME,CREATEDUSER,CREATEDUSERID,CREATEDUSERNICKNAME,LASTMODIFIEDTIME,LASTMODIFIEDUSER,LASTMODIFIEDUSERID,CALLERSTACKBRIEF,ERRORMSG,EXTENDFIELD1,EXTENDFIELD2,EXTENDFIELD3,ISSCORED,LOGLEVEL,OBJDESC,OBJID,OBJNAME,OBJTYPE,OPERDESC,OPERTITLE,OPERTYPE,OPERUSERID,OPERUSERNAME,PROXYIPS,REMOTEADDR,RESULT,ROOTLOGID,SPENTTIME,STARTTIME,SYSFLAG,USERAGENT)"
				+ " values (hibernate_sequence.nextval,:CREATEDTIME,:CREATEDUSER,:CREATEDUSERID,:CREATEDUSERNICKNAME,:LASTMODIFIEDTIME,:LASTMODIFIEDUSER,:LASTMODIFIEDUSERID,:CALLERSTACKBRIEF,:ERRORMSG,:EXTENDFIELD1,:EXTENDFIELD2,:EXTENDFIELD3,:ISSCORED,:LOGLEVEL,:OBJDESC,:OBJID,:OBJNAME,:OBJTYPE,:OPERDESC,:OPERTITLE,:OPERTYPE,:OPERUSERID,:OPERUSERNAME,:PROXYIPS,:REMOTEADDR,:RESULT,:ROOTLOGID,:SPENTTIME,:STARTTIME,:SYSFLAG,:USERAGENT)"
				, param);
	}

	@Override
	protected String beforeCheckAllGroupsExistAndAdd(String msg, boolean isUpdate) {
		return "";
	}
	
	@Override
	protected String afterCheckAllGroupsExistAndAdd(String reason, String msg, boolean isUpdate) {
		return reason;
	}
}
