/*
 * Turns a SynchronizedJob into a JSON envelope. buildSyncMap gathers the object type, command,
 * target CoApp, job id, timestamp and version along with the job properties, and build serializes
 * that map. The properties are serialized first, so they travel as a JSON string inside the outer
 * JSON. parse does not inspect responses and returns null, which means no error.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于json格式封装非加密数据的默认转换器
 * @see ISyncProtocolBodyHandler 同步协议转换接口，定义了协议转换的操作
 */
public abstract class AbstractJsonProtocolBodyHandler implements
		ISyncProtocolBodyHandler {
	/**
	 * Written as the Version field of every envelope.
	 */
	private static final String SYNCHRONIZEDJOB_VERSION = "1.0";

	/**
	 * 包装对象信息的字符串
	 */
	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		// connectionInfo is not used here; subclasses change the content by overriding
		// buildSyncMap.
		Map<String, String> mapToReturn = buildSyncMap(job);
		String jsonString = JSONUtil.toJSON((Object) mapToReturn);
		return jsonString;
	}

	/**
	 * 根据job生成需要传输的data
	 */
	protected Map<String, String> buildSyncMap(SynchronizedJob job) {
		Map properties = job.getPropertiesMap();
		// 目标应用程序名称
		String coappName = job.getCoAppName();
		// 同步信息的唯一ID
		String SynchronizeID = String.valueOf(job.getId());
		// 操作（增删改：用户、部门、应用程序）
		String operation = getOperationCommand(job);

		// Receivers must parse this value a second time to get the properties.
		String returnStr = JSONUtil.toJSON(properties);
		// For objType USER, the map gets ObjType=USER and USER=<properties JSON>, so the object
		// type also serves as a key.
		Map<String, String> mapToReturn = new HashMap<String, String>();
		// 区分对象类型 USER,GROUP,CoApp，便于消息消费端处理
		mapToReturn.put("ObjType", job.getObjType());
		
		// 对象类型（用户/部门/应用程序）
		mapToReturn.put(job.getObjType(), returnStr);
		// 操作
		mapToReturn.put("Command", operation);
		// 目标应用程序名
		mapToReturn.put("TargetCoApp", coappName);
		// 同步信息的ID
		mapToReturn.put("SynchronizeID", SynchronizeID);
		// 时间戳
		mapToReturn.put("TimeStamp", String.valueOf(System.currentTimeMillis()));
		// 版本
		mapToReturn.put("Version", SYNCHRONIZEDJOB_VERSION);
		return mapToReturn;
	}

	/**
	 * 获得操作类型
	 */
	private String getOperationCommand(SynchronizedJob job) {
		String operation = job.getOperation();
		// Lowercasing lets both USER and user match the checks below.
		String objType = job.getObjType().toLowerCase();
		// Checks run in the order insert, update, delete, using substring matching; operation
		// insert with objType Group yields insertGroup.
		if (operation.contains("insert")) {
			if (isUserToSync(objType)) {
				return "insertUser";
			} else if (isGroupToSync(objType)) {
				return "insertGroup";
			}
		} 
		if (operation.contains("update")) {
			if (isUserToSync(objType)) {
				return "updateUser";
			} else if (isGroupToSync(objType)) {
				return "updateGroup";
			}
		} 
		if(operation.contains("delete")) {
			if (isUserToSync(objType)) {
				return "deleteUser";
			} else if (isGroupToSync(objType)) {
				return "deleteGroup";
			}
		}
		// Any other object type, such as coapp, keeps the operation string unchanged.
		return operation;
	}
	
	/**
	 * 此处定义，如果同步对象是 集团的话，ObjType是 group，需要进行操作OperationCommand的时候，进行增加Group字符串
	 */
	private boolean isGroupToSync(String objType) {
		return "group".equals(objType);
	}

	/**
	 * 此处定义，如果同步对象是 用户的话，ObjType是 user，需要进行操作OperationCommand的时候，进行增加User字符串
	 */
	private boolean isUserToSync(String objType) {
		return "user".equals(objType);
	}
	
	/**
	 * 默认不解析响应，返回null；需要自定义解析的协同设备应重写该方法
	 * @see ISyncProtocolBodyHandler#parse(java.util.Map, java.lang.String) 
	 */
	@Override
	public String parse(Map responseHeaders, String responseBody) {
		// Returning null signals no error, so every response counts as normal unless a subclass
		// overrides this.
		return null;
	}
}
