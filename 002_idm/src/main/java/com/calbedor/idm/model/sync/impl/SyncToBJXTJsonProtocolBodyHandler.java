/*
 * Pushes a user sync job to two remote XML-over-HTTP endpoints, called DBG and AAA here, as a side
 * effect of building the request body. Whatever the remote calls do, the value returned is always
 * the body the parent handler builds. build takes an IDSContext from the connection info and runs
 * buildInternal while holding that context's synchronization manager as a lock. buildInternal
 * queries DBG for the user, decides from the reply whether the change may go ahead, merges the DES
 * and ES lists, then posts to AAA and then to DBG. Every refusal and result goes to the context's
 * log manager, and refusals also fire a NotifyEvent addressed to the co-app's admin users.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.util.StringHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SyncToBJXTJsonProtocolBodyHandler extends AbstractJsonProtocolBodyHandler {
	private static final Logger logger = Logger.getLogger(SyncToBJXTJsonProtocolBodyHandler.class);
	/**
	 * Context held in an instance field across calls. initIDSContext only overwrites it when the
	 * connection info carries an IDSContext, so a later call without one reuses the context of an
	 * earlier call, and the field stays null until some call supplies one.
	 */
	private IDSContext idsCtx;

	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		initIDSContext(connectionInfo.get("IDSContext"));
		// While no context has ever been supplied, no remote call is made and the plain parent
		// body is returned.
		if (idsCtx == null) {
			return super.build(job, connectionInfo);
		}
		// Builds that lock the same synchronization manager run one at a time, so one job's query,
		// merge and post sequence finishes before the next job's starts.
		synchronized(idsCtx.getSynchronizationManager()) {
			if(logger.isDebugEnabled()){
				logger.debug(job.getCoAppName());
				logger.debug(idsCtx.getSynchronizationManager());
				logger.debug(connectionInfo);	
			}
			return buildInternal(job, connectionInfo);
		}
	}
	
	private String buildInternal(SynchronizedJob job, ConnectionInfo connectionInfo) {
		//获取传过来的实体参数
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get build info ")
			.append("job[").append(job).append("],connectionInfo[").append(connectionInfo).append("].").toString());
		}
		// The IdM operation drives all branching below. It is mapped to a DBG method by
		// convertMethod and compared with cancelAuth_delete directly. isNotNeedSyncOperation calls
		// toLowerCase on it, so it must not be null.
		String syncOprationOfIDS = job.getOperation();
		//启用或禁用用户时不向待编稿库同步，直接返回
		if(isNotNeedSyncOperation(syncOprationOfIDS)) {
			// Enable and disable operations are logged with status 0 and answered with the parent
			// body, without contacting DBG or AAA.
			idsCtx.getLogManager().log("向编辑系统发送同步用户的指令", job.getUserName(), (byte)9, job.getCoAppName(), 0, 
					new StringBuilder("为更新用户的指令，所以直接返回更新用户的数据格式，不向待编稿库同步，operation=").append(syncOprationOfIDS).toString());
			return super.build(job, connectionInfo);
		}
		//获取用户
		User user = getSynchronizedUser(job.getUserName());
		//获取协作应用中配置的映射关系
		Map<String, String> allIds = buildMap(user, connectionInfo.get("IDSContext"), job);
		//读取DES、appId、ES及地址，地址为空时使用默认值
		String des = allIds.get("DES");
		String appId = allIds.get("appId");
		String es = allIds.get("ES");
		String dbgUrl = allIds.get("DBGURL");
		String jitUrl = allIds.get("JITURL");
		// An empty or absent DBGURL or JITURL falls back to a built-in endpoint.
		if(StringHelper.isEmpty(dbgUrl)){
			dbgUrl = "http://dbg.example:8067/dbg_jk/servlet/SynchUserInfoGF";
		}
		if(StringHelper.isEmpty(jitUrl)){
			jitUrl = "http://aaa.example/aaa/SynchUserInfo";
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("AllIds :").append(StringHelper.Map2String(allIds)).append(", coappName :")
			.append(job.getCoAppName()).append(", job [").append(job).append("], connectionInfo [").append(connectionInfo)
			.append("].").toString());
		}
		Map map = job.getPropertiesMap();
		// extractValue returns "" for a missing property, so userName is never null here.
		String userName = extractValue(map,"userName");
		String plainPwd = extractValue(map,"plainUserPwd");
		//用户的密码至少六位
		if (StringHelper.isEmpty(plainPwd) || plainPwd.length() < 6) {
			plainPwd = "123456";
		}
		// For example cancelAuth_delete becomes mod, an insert operation becomes app, and a plain
		// delete becomes del.
		String syncMethodOfDBG = convertMethod(syncOprationOfIDS);
		//先向待编稿库查询用户信息
		//TODO：此处的 dip 参数固定写死，后期优化改掉
		String responseBodyAsTrimStr = getUserInfoFromDBG(dbgUrl, map, userName, plainPwd, "dip", appId, des, es);
		// getValueByKey gives "" when the tag is absent or the reply does not parse, so these two
		// values are never null.
		String originalESInDbg = getValueByKey(responseBodyAsTrimStr, "ES");
		String originalDESInDbg = getValueByKey(responseBodyAsTrimStr, "DES");
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get user data info ")
			.append("userName[").append(userName).append("],")
			.append("plainPwd[").append("******").append("],")
			.append("syncMethodOfDBG[").append(syncMethodOfDBG).append("],")
			.append("responseBodyAsTrimStr[").append(responseBodyAsTrimStr).append("],")
			.append("originalESInDbg[").append(originalESInDbg).append("],")
			.append("originalDESInDbg[").append(originalDESInDbg).append("]")
			.append(".").toString());
		}
		
		//用户在待编稿中存在但ES不含101（不是由一体化创建）时，不做任何操作
		//避免一体化的帐号，修改编稿库上的人员ID或密码
		if(cannotModifyUserInDBG(responseBodyAsTrimStr, originalESInDbg)) {
			idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
					(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
					new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
					.append(",AppId=").append(appId).append("; 同步结果：")
					.append("用户").append(userName).append("不是由一体化创建的用户，不允许做任何操作").toString());
			//通知审计员审计用户
			//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
			String eventName = "NotifyEvent";
			EventContext event = idsCtx.getEventManager().createEventContext(eventName);
			event.add("USERNAME", job.getUserName());
			event.add("USER", user);
			event.add("NOWTIME", new Date());
			event.add("EXTRA", new StringBuilder("用户").append(userName).append("不是由一体化创建的用户，不允许做任何操作").toString());
			setEventReceiver(event, job);
			idsCtx.getEventManager().fire(event);
			//不做任何操作，直接返回父类的格式
			return super.build(job, connectionInfo);
		}
		// Both flags come from the same first DBG reply, so they always hold the same value; AAA
		// existence is judged by DBG's answer.
		boolean userAlreadyExistInAAA = isRequestSucceed(responseBodyAsTrimStr);
		boolean userAlreadyExistInDBG = isRequestSucceed(responseBodyAsTrimStr);
		//当用户在待编稿里找不到，就不可以去修改用户的时候
		if(!isUserExistAndCanDoModifyOperation(responseBodyAsTrimStr, syncMethodOfDBG)) {
			idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
					(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
					new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
					.append(",AppId=").append(appId).append("; 同步结果：")
					.append("用户").append(userName).append("在待编稿里不存在，无法通知待编稿进行修改密码、取消权限和删除的操作").toString());
			//通知审计员审计用户
			//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
			String eventName = "NotifyEvent";
			EventContext event = idsCtx.getEventManager().createEventContext(eventName);
			event.add("USERNAME", job.getUserName());
			event.add("USER", user);
			event.add("NOWTIME", new Date());
			event.add("EXTRA", new StringBuilder("用户").append(userName).append("在待编稿里不存在，无法通知待编稿进行修改密码、取消权限和删除的操作").toString());
			setEventReceiver(event, job);
			idsCtx.getEventManager().fire(event);
			return super.build(job, connectionInfo);
		}
		// Second DBG query. It returns [DES, ES], merged from DBG's record and the configuration,
		// and both sync steps below reuse the pair.
		String[] allESFromDBG = queryDESAndESFromDBG(job, dbgUrl, map, userName, plainPwd, "dip", appId, des, es);
		//如果是删除用户，需要提示用户取消编辑系统关系或者删除失败
		if(idsCtx != null) {
			boolean isUserExist;
			// Asks the local user manager whether the name still exists. Case sensitivity comes
			// from sys.user.name.casesensitive, defaulting to false. Any IdMException counts as
			// "exists", which lets the job continue past the delete check.
			try {
				isUserExist = !"user_name_not_exist".equals(idsCtx.getUserManager().isUserExist(userName,
						"", idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.name.casesensitive", false)));
			} catch (IdMException e) {
				//有异常就默认存在或者还有某个编辑系统
				isUserExist = true;
			}
			
			if ("cancelAuth_delete".equalsIgnoreCase(job.getOperation()) && logger.isDebugEnabled()) {
				logger.debug("==================================================================================");
				logger.debug(new StringBuilder("originalDESInDbg:").append(originalDESInDbg)
						.append("; originalESInDbg:").append(originalESInDbg).append("; job:").append(job)
						.append("; isUserExist:").append(isUserExist).append("; responseBodyAsTrimStr:")
						.append(responseBodyAsTrimStr).toString());
				logger.debug("==================================================================================");
			}
			
			// A cancelAuth_delete for a user already removed locally goes on only when DBG's
			// original ES is exactly "101". For example, "101" continues to the sync steps, while
			// "3,101" is audited and stopped.
			if(!"101".equals(originalESInDbg) && "cancelAuth_delete".equalsIgnoreCase(job.getOperation()) && !isUserExist) {
				idsCtx.getLogManager().log("发送同步删除用户的指令失败", userName, 
						(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
						new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
						.append(",AppId=").append(appId).append("; 同步结果：")
						.append("用户").append(userName).append("在待编稿里还有其他的可选编辑系统，无法通知待编稿删除用户").toString());
				//通知审计员审计用户
				//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
				String eventName = "NotifyEvent";
				EventContext event = idsCtx.getEventManager().createEventContext(eventName);
				event.add("USERNAME", job.getUserName());
				event.add("USER", user);
				event.add("NOWTIME", new Date());
				event.add("EXTRA", new StringBuilder("用户").append(userName).append("在待编稿里还有其他的可选编辑系统，无法通知待编稿删除用户").toString());
				setEventReceiver(event, job);
				idsCtx.getEventManager().fire(event);
				return super.build(job, connectionInfo);
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get info ")
			.append("allESFromDBG[").append(allESFromDBG).append("],")
			.append("userAlreadyExistInAAA[").append(userAlreadyExistInAAA).append("],")
			.append("userAlreadyExistInDBG[").append(userAlreadyExistInDBG).append("]")
			.append(".").toString());
		}
		
		//先向3A同步
		syncToJITAAA(userAlreadyExistInAAA,job, jitUrl, map, userName, plainPwd, appId,
				syncMethodOfDBG, allESFromDBG, originalDESInDbg, originalESInDbg);
		//再向待编稿库同步
		syncToDBG(userAlreadyExistInDBG, job, dbgUrl, map, userName, plainPwd, appId, des, es, syncMethodOfDBG,
				allESFromDBG, originalDESInDbg,originalESInDbg);

		// Reached whether the remote posts succeeded or not; their results are recorded only in
		// the log.
		idsCtx.getLogManager().log("向编辑系统返回同步数据的格式", job.getUserName(), (byte)9, job.getCoAppName(), 0, 
				new StringBuilder("已经向待编稿发过同步指令，此时只需要直接向编辑系统发送同步用户的数据格式即可，operation=").append(syncOprationOfIDS).toString());
		return super.build(job, connectionInfo);
	}

	private boolean isUserExistAndCanDoModifyOperation(
			String responseBodyAsTrimStr, String syncMethodOfDBG) {
		// "app".contains(method) holds for "app" among the values convertMethod returns, so
		// new-user syncs pass even when DBG has no record.
		if(isRequestSucceed(responseBodyAsTrimStr) || "app".contains(syncMethodOfDBG)) {
			return true;
		}
		return false;
	}

	private boolean cannotModifyUserInDBG(String responseBodyAsTrimStr,
			String originalESInDbg) {
		// A failed query (empty reply or <Error>true</Error>) returns false here, so an unknown
		// user can still be created. Only a successful reply with an empty ES, or an ES without
		// the substring 101, blocks the job.
		if(isRequestSucceed(responseBodyAsTrimStr) && (StringHelper.isEmpty(originalESInDbg)
				|| !originalESInDbg.contains("101"))) {
			return true;
		}
		return false;
	}
	
	/**
	* 构建一个BuildXML方法
	* @param map
	* @param userName
	* @param plainPwd
	* @param method
	* @param appId
	* @param allESFromDBG
	* @return
	*/
	private String buildXML(Map map, String userName, String plainPwd, String method, String appId, String[] allESFromDBG) {
		// Builds the UserInfo document used by both the query and the sync posts. Index 0 of
		// allESFromDBG goes into DES and index 1 into ES, so the array needs at least two
		// elements. Values taken from the map pass through escapeXml, while method, appId and the
		// array entries are inserted as given.
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get bulid xml info,")
			.append("userName[").append(userName).append(",")
			.append("plainPwd[").append("******").append("],")
			.append("method[").append(method).append("],")
			.append("appId[").append(appId).append("],")
			.append("allESFromDBG[").append(Arrays.toString(allESFromDBG)).append("]")
			.append(".").toString());
		}
		// A missing groupName is sent as EveryOne in the Domain element.
		String groupName = extractValue(map,"groupName");
		if (StringHelper.isEmpty(groupName)) {
			groupName = "EveryOne";
		}
		//Method这里的内容需要通过上面方法得出
		String startStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<UserInfo>"
					+ "<Method>";
		String endStr_esBegin = "</Method>"
					+ "<ID>" + escapeXml(userName) + "</ID>"
					+ "<Password>" + escapeXml(plainPwd) + "</Password>"
					+ "<CPassword>" + escapeXml(plainPwd) + "</CPassword>"
					+ "<Name>" + escapeXml(extractValue(map,"firstName")) + "</Name>"
					+ "<Domain>" + escapeXml(groupName) + "</Domain>"
					+ "<TEL>" + escapeXml(extractValue(map,"tel")) + "</TEL>"
					+ "<PostCode>" + escapeXml(extractValue(map,"postCode")) + "</PostCode>"
					+ "<Mobile>" + escapeXml(extractValue(map,"mobile")) + "</Mobile>"
					+ "<Address>" + escapeXml(extractValue(map,"address")) + "</Address>"
					+ "<E-mail>" + escapeXml(extractValue(map,"email")) + "</E-mail>"
					+ "<UserType>" + escapeXml(extractValue(map,"IDSEXT_DBGK_UType")) + "</UserType>"
					+ "<ES>";
		String endStr_esEnd = "</ES>"
					+ "<DES>" + allESFromDBG[0] + "</DES>"
					+ "<AppId>" + appId + "</AppId>"
				+"</UserInfo>";
		// For example, method "mod" and the array ["3","3,101"] give
		// ...<Method>mod</Method>...<ES>3,101</ES><DES>3</DES><AppId>...</AppId></UserInfo>.
		String xml = startStr + method + endStr_esBegin + allESFromDBG[1] + endStr_esEnd;
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("The final xml to send: ").append(maskPassword(xml)).toString());
		}
		return xml;
	}

	/**
	* 转义XML中的特殊字符
	* @param value
	* @return
	*/
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null value stays
		// null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	* 日志输出前隐藏xml中的密码
	* @param xml
	* @return
	*/
	private String maskPassword(String xml) {
		if (xml == null) {
			return null;
		}
		// The non-greedy patterns with DOTALL mask each element separately, even across line
		// breaks. The first pattern only matches the exact opening tag <Password>, so CPassword
		// needs its own pattern.
		return xml.replaceAll("(?s)<Password>.*?</Password>", "<Password>******</Password>")
				.replaceAll("(?s)<CPassword>.*?</CPassword>", "<CPassword>******</CPassword>");
	}

	/**
	* 日志输出前隐藏属性中的明文密码
	* @param map
	* @return
	*/
	private Map maskMap(Map map) {
		if (map == null || !map.containsKey("plainUserPwd")) {
			return map;
		}
		// Masks a copy, so the caller's map, which still feeds buildXML, keeps the real password.
		// A map without the key is returned unchanged.
		Map masked = new HashMap(map);
		masked.put("plainUserPwd", "******");
		return masked;
	}

 	/**
	* 向3A同步用户
	* @param userAlreadyExistInAAA
	* @param job
	* @param jitUrl
	* @param map
	* @param userName
	* @param plainPasswd
	* @param appId
	* @param syncMethodOfDBG
	* @param allESFromDBG
	* @param originalDES
	* @param originalES
	*/
	private void syncToJITAAA(boolean userAlreadyExistInAAA,
			SynchronizedJob job, String jitUrl, Map map, String userName,
			String plainPasswd, String appId, String syncMethodOfDBG, String[] allESFromDBG, String originalDES, String originalES) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get syncToJITAAA info:")
			.append("userAlreadyExistInAAA[").append(userAlreadyExistInAAA).append("],")
			.append("job[").append(job).append("],")
			.append("jitUrl[").append(jitUrl).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("plainPasswd[").append("******").append("],")
			.append("appId[").append(appId).append("],")
			.append("syncMethodOfDBG[").append(syncMethodOfDBG).append("],")
			.append("allESFromDBG").append(Arrays.toString(allESFromDBG)).append("],")
			.append("originalDES[").append(originalDES).append("],")
			.append("originalDES[").append(originalDES).append("]")
			.append(".").toString());
		}
		// Any method other than app needs the user to exist, as judged by the first DBG reply.
		// Otherwise the admins are notified and nothing is posted to AAA.
		if(!"app".equals(syncMethodOfDBG) && !userAlreadyExistInAAA) {
			idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
					(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
					new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
					.append(",AppId=").append(appId).append("; 同步结果：")
					.append("用户在3A中不存在，无法进行修改或者取消编辑系统的操作").toString());
			//通知审计员审计用户
			//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
			String eventName = "NotifyEvent";
			EventContext event = idsCtx.getEventManager().createEventContext(eventName);
			event.add("USERNAME", userName);
			event.add("NOWTIME", new Date());
			event.add("EXTRA", new StringBuilder("用户").append(userName).append("用户在3A中不存在，无法进行修改或者取消编辑系统的操作").toString());
			setEventReceiver(event, job);
			idsCtx.getEventManager().fire(event);
			return;
		}
		if("mod".equals(syncMethodOfDBG) || "app".equals(syncMethodOfDBG)){
			// For mod and app the literal "dbg" is passed as the AppId instead of the configured
			// appId.
			syncToJITAAAInternal(userAlreadyExistInAAA,job, jitUrl, map, userName, plainPasswd, 
					"dbg", syncMethodOfDBG, allESFromDBG);
		}else if("del".equals(syncMethodOfDBG)) {
			// A delete is posted only when DBG held no DES and its ES was empty or exactly "101".
			// For example, DES "" with ES "101" posts the delete, while DES "3" is audited with no
			// post.
			if(StringHelper.isEmpty(originalDES)
					&& (StringHelper.isEmpty(originalES)
							|| originalES.equals("101"))) {
				syncToJITAAAInternal(userAlreadyExistInAAA,job, jitUrl, map, userName, plainPasswd, appId, syncMethodOfDBG, allESFromDBG);
			}else {//还有系统，不能删除，通知审计员审计
				idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
						(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
						new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
						.append(",AppId=").append(appId).append("; 同步结果：")
						.append("用户").append(userName).append("还有其他的可选编辑系统，不能删除").toString());
				//通知审计员审计用户
				//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
				String eventName = "NotifyEvent";
				EventContext event = idsCtx.getEventManager().createEventContext(eventName);
				event.add("USERNAME", userName);
				event.add("NOWTIME", new Date());
				event.add("EXTRA", new StringBuilder("用户").append(userName).append("还有其他的可选编辑系统，不能删除").toString());
				setEventReceiver(event, job);
				idsCtx.getEventManager().fire(event);
				return;
			}
		}else {
			// convertMethod only yields app, mod or del, so this branch is reached only if that
			// mapping changes.
			syncToJITAAAInternal(userAlreadyExistInAAA,job, jitUrl, map, userName, plainPasswd, appId, syncMethodOfDBG, allESFromDBG);
		}
	}

	/**
	* 向3A发送同步请求
	* @param userAlreadyExistInAAA
	* @param job
	* @param jitUrl
	* @param map
	* @param userName
	* @param plainPasswd
	* @param appId
	* @param syncMethodOfDBG
	* @param allESFromDBG
	*/
	private void syncToJITAAAInternal(boolean userAlreadyExistInAAA, SynchronizedJob job,
			String jitUrl, Map map, String userName, String plainPasswd,
			String appId, String syncMethodOfDBG, String[] allESFromDBG) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get syncToJITAAAInternal info:")
			.append("userAlreadyExistInAAA[").append(userAlreadyExistInAAA).append("],")
			.append("job[").append(job).append("],")
			.append("jitUrl[").append(jitUrl).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("plainPasswd[").append("******").append("],")
			.append("appId[").append(appId).append("],")
			.append("syncMethodOfDBG[").append(syncMethodOfDBG).append("],")
			.append("allESFromDBG").append(Arrays.toString(allESFromDBG)).append("]")
			.append(".").toString());
		}
		//用户已在3A存在时，新增改为修改
		if (userAlreadyExistInAAA && "app".equals(syncMethodOfDBG)) {
			syncMethodOfDBG = "mod";
		}
		//用户在3A不存在时，修改改为新增
		if(!userAlreadyExistInAAA && "mod".equals(syncMethodOfDBG)){
			syncMethodOfDBG = "app";
		}
		String xml = buildXML(map, userName, plainPasswd, syncMethodOfDBG, appId, allESFromDBG);
		//所有的内容都在xml里
		Response responseClientTOJIT = PureClient.postHttpRequest(
				jitUrl, new HashMap(), null, xml, "text/html;charset=UTF-8", "UTF-8");
		// A null Response leaves the body as "", which counts as failure below.
		String responseBodyAsTrimStr = "";
		if(responseClientTOJIT != null) {
			responseBodyAsTrimStr = responseClientTOJIT.getResponseBodyAsTrimStr();
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("url")
			.append(jitUrl)
			.append(", xml [").append(maskPassword(xml)).append("]")
			.toString());
			logger.debug(new StringBuilder("Original response: ").append(responseClientTOJIT).append(";")
					.append("response body String :").append(responseBodyAsTrimStr).toString());
		}
		// Success requires an explicit <Error>false</Error>. This is stricter than
		// isRequestSucceed, which accepts any non-empty reply without <Error>true</Error>.
		boolean syncToJITSuccess = (!StringHelper.isEmpty(responseBodyAsTrimStr)) && responseBodyAsTrimStr.contains("<Error>false</Error>");
		String finalSyncMethodOfDBGToRecord = syncMethodOfDBG;
		if ("del".equals(syncMethodOfDBG)) {
			// A del is written to the log title and detail as mod.
			finalSyncMethodOfDBGToRecord = "mod";
		}
		// The status is 0 on success and -1 on failure, and the raw reply body is kept in the
		// detail text.
		idsCtx.getLogManager().log("向3A发送同步用户的" + finalSyncMethodOfDBGToRecord + "指令", userName, 
				(byte)9, "127.0.0.1", "N/A", syncToJITSuccess? 0 : -1, job.getCoAppName(), "N/A", 
				new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(finalSyncMethodOfDBGToRecord)
				.append(",AppId=").append(appId).append(",DES=").append(allESFromDBG[0]).append(",ES=").append(allESFromDBG[1])
				.append("; 同步结果：").append(responseBodyAsTrimStr).toString());
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Delete method send succeed, return [").append(maskPassword(xml)).append("] to send second method.").toString());
		}
	}

	/**
	* 向待编稿库同步用户
	* @param userAlreadyExistInDBG
	* @param job
	* @param dbgUrl
	* @param map
	* @param userName
	* @param plainPasswd
	* @param appId
	* @param des
	* @param es
	* @param syncMethodOfDBG
	* @param allESFromDBG
	* @param originalDES
	* @param originalES
	*/
	private void syncToDBG(boolean userAlreadyExistInDBG,
			SynchronizedJob job, String dbgUrl, Map map, String userName,
			String plainPasswd, String appId, String des, String es,
			String syncMethodOfDBG, String[] allESFromDBG, String originalDES, String originalES) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get syncToDBG info:")
			.append("userAlreadyExistInDBG[").append(userAlreadyExistInDBG).append("],")
			.append("job[").append(job).append("],")
			.append("dbgUrl[").append(dbgUrl).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("plainPasswd[").append("******").append("],")
			.append("appId[").append(appId).append("],")
			.append("syncMethodOfDBG[").append(syncMethodOfDBG).append("],")
			.append("allESFromDBG").append(Arrays.toString(allESFromDBG)).append("]")
			.append(".").toString());
		}
		//非新增操作时，用户在待编稿中不存在则无法同步
		if(!"app".equals(syncMethodOfDBG) && !userAlreadyExistInDBG) {
			idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
					(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
					new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
					.append(",AppId=").append(appId).append("; 同步结果：")
					.append("用户在待编稿中不存在，无法取消指定编辑系统信息").toString());
			//通知审计员审计用户
			//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
			String eventName = "NotifyEvent";
			EventContext event = idsCtx.getEventManager().createEventContext(eventName);
			event.add("USERNAME", userName);
			event.add("NOWTIME", new Date());
			event.add("EXTRA", new StringBuilder("用户").append(userName).append("在待编稿中不存在，无法取消指定编辑系统信息").toString());
			setEventReceiver(event, job);
			idsCtx.getEventManager().fire(event);
			return;
		}
		//用户已在DBG存在时，使用查询得到的DES和ES，为空时取默认值
		if(userAlreadyExistInDBG) {
			// When the user exists, appId, des and es are replaced from the merged pair, then
			// filled in. An empty es becomes 101, and an empty des or appId takes es. For example,
			// the pair ["", "3,101"] gives des and appId "3,101". Only appId is passed on to
			// syncToDBGInternal.
			appId = allESFromDBG[0];
			des = allESFromDBG[0];
			es = allESFromDBG[1];
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("while userAlreadyExistInDBG is true,get ")
				.append("appId[").append(appId).append("],")
				.append("des[").append(des).append("],")
				.append("es[").append(es).append("]")
				.append(".").toString());
			}
			if (StringHelper.isEmpty(es)) {
				es = "101";
			}
			if (StringHelper.isEmpty(des)) {
				des = es;
			}
			if (StringHelper.isEmpty(appId)) {
				appId = es;
			}
		}
		if("mod".equals(syncMethodOfDBG) || "app".equals(syncMethodOfDBG)) {
			syncToDBGInternal(userAlreadyExistInDBG,job, dbgUrl, map, userName, plainPasswd, appId, syncMethodOfDBG, allESFromDBG);
		}else if("del".equals(syncMethodOfDBG)) {
			// Same delete rule as the AAA step, checked against DBG's original DES and ES.
			if(StringHelper.isEmpty(originalDES)
					&& (StringHelper.isEmpty(originalES)
							|| originalES.equals("101"))) {
				syncToDBGInternal(userAlreadyExistInDBG,job, dbgUrl, map, userName, plainPasswd, appId, syncMethodOfDBG, allESFromDBG);
			} else {
				//还有系统，不能删除
				idsCtx.getLogManager().log("发送同步用户的" + syncMethodOfDBG + "指令", userName, 
						(byte)9, "127.0.0.1", "N/A", -1, job.getCoAppName(), "N/A", 
						new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append(",method=").append(syncMethodOfDBG)
						.append(",AppId=").append(appId).append("; 同步结果：")
						.append("用户").append(userName).append("还有其他的可选编辑系统，不能删除").toString());
				//通知审计员审计用户
				//TODO: 此处需要抽出来，只需初始化一次eventContext 即可
				String eventName = "NotifyEvent";
				EventContext event = idsCtx.getEventManager().createEventContext(eventName);
				event.add("USERNAME", userName);
				event.add("NOWTIME", new Date());
				event.add("EXTRA", new StringBuilder("用户").append(userName).append("还有其他的可选编辑系统，不能删除").toString());
				setEventReceiver(event, job);
				idsCtx.getEventManager().fire(event);
				return;
			}
		}else {
			syncToDBGInternal(userAlreadyExistInDBG,job, dbgUrl, map, userName, plainPasswd, appId, syncMethodOfDBG, allESFromDBG);
		}
		
	}

	/**
	* 向待编稿库发送同步请求
	* @param userAlreadyExistInDBG
	* @param job
	* @param dbgUrl
	* @param map
	* @param userName
	* @param plainPwd
	* @param appId
	* @param syncMethodOfDBG
	* @param allESFromDBG
	*/
	private void syncToDBGInternal(boolean userAlreadyExistInDBG,
			SynchronizedJob job, String dbgUrl, Map map, String userName,
			String plainPwd, String appId, String syncMethodOfDBG, String[] allESFromDBG){
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get syncToDBGInternal info:")
			.append("userAlreadyExistInDBG[").append(userAlreadyExistInDBG).append("],")
			.append("job[").append(job).append("],")
			.append("dbgUrl[").append(dbgUrl).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("appId[").append(appId).append("],")
			.append("syncMethodOfDBG[").append(syncMethodOfDBG).append("],")
			.append("allESFromDBG").append(Arrays.toString(allESFromDBG)).append("]")
			.append(".").toString());
		}
		//查询后，在DBG存在了，说明DBG里有相应人员的信息，那么用户新增的时候需要修改成修改操作
		if(userAlreadyExistInDBG && "app".equals(syncMethodOfDBG)){
			syncMethodOfDBG = "mod";
		}
		//查询后，在DBG不存在，用户修改的时候需要置为新建用户操作
		if(!userAlreadyExistInDBG && "mod".equals(syncMethodOfDBG)){
			syncMethodOfDBG = "app";
		}
		String xml = buildXML(map, userName, plainPwd, syncMethodOfDBG, appId, allESFromDBG);
		//所有的内容都在xml里
		Response responseClientToDB = PureClient.postHttpRequest(
				dbgUrl, new HashMap(), null, xml, "text/html;charset=UTF-8", "UTF-8");
		// A null Response leaves the body "", which counts as failure below.
		String responseBodyAsTrimStr = "";
		if(responseClientToDB != null) {
			responseBodyAsTrimStr = responseClientToDB.getResponseBodyAsTrimStr();
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("url")
			.append(dbgUrl)
			.append(", xml [").append(maskPassword(xml)).append("]")
			.toString());
			logger.debug(new StringBuilder("Original response: ").append(responseClientToDB).append(";")
					.append("response body String :").append(responseBodyAsTrimStr).toString());
		}
		// Same success rule as the AAA post: the reply must contain <Error>false</Error>.
		boolean syncToDbgSuccess = (!StringHelper.isEmpty(responseBodyAsTrimStr)) && responseBodyAsTrimStr.contains("<Error>false</Error>");
		String finalSyncMethodOfDBGToRecord = syncMethodOfDBG;
		if ("del".equals(finalSyncMethodOfDBGToRecord)) {
			finalSyncMethodOfDBGToRecord = "mod";
		}
		idsCtx.getLogManager().log("向待编稿库发送同步用户的" + finalSyncMethodOfDBGToRecord + "指令", userName, 
				(byte)9, "127.0.0.1", "N/A", syncToDbgSuccess? 0 : -1, job.getCoAppName(), "N/A", 
				new StringBuilder("发送的同步信息:operation=").append(job.getOperation()).append("method=")
				.append(finalSyncMethodOfDBGToRecord).append(",AppId=").append(appId).append(",DES=")
				.append(allESFromDBG[0]).append(",ES=").append(allESFromDBG[1])
				.append("; 同步结果：").append(responseBodyAsTrimStr).toString());
	}
	
	/**
	* 向待编稿库查询用户的ES以及DES，并计算出需要同步的ES和DES。
	* @param job
	* @param url
	* @param map
	* @param userName
	* @param plainPasswd
	* @param operation
	* @param appId
	* @param des
	* @param es
	* @return 下标0为DES，下标1为ES
	*/
	private String[] queryDESAndESFromDBG(SynchronizedJob job, String url, Map map, String userName, String plainPasswd, String operation, String appId, String des, String es) {
		// Makes a second dip query and merges its DES and ES with the configured ES into the final
		// pair.
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get queryDESAndESFromDBG info:")
			.append("job[").append(job).append("],")
			.append("url[").append(url).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("appId[").append(appId).append("],")
			.append("plainPasswd[").append("******").append("],")
			.append("operation[").append(operation).append("],")
			.append("des").append(des).append("],")
			.append("es[").append(es).append("]")
			.append(".").toString());
		}
		// Query with the caller's operation, dip in the shown call, using the configured DES and
		// ES.
		String responseBodyAsTrimStr = getUserInfoFromDBG(url, map, userName, plainPasswd, operation, appId, des, es);
		boolean syncToDbgSuccess = isRequestSucceed(responseBodyAsTrimStr);
		String esInDbg = getValueByKey(responseBodyAsTrimStr, "ES");
		String desInDbg = getValueByKey(responseBodyAsTrimStr, "DES");
		// The log records the configured DES and ES that were sent, not the values found in DBG.
		idsCtx.getLogManager().log("向待编稿库发送查询指令", userName, 
				(byte)9, "127.0.0.1", "N/A", syncToDbgSuccess? 0 : -1, job.getCoAppName(), "N/A", 
				new StringBuilder("发送的同步信息:operation=").append(operation).append(",method=dip")
				.append(",AppId=").append(appId).append(",DES=").append(des).append(",ES=").append(es)
				.append("; 查询结果：").append(responseBodyAsTrimStr).toString());
		// The configured ES is appended to DBG's ES list. If DBG had none, the configured value is
		// used alone.
		if (!StringHelper.isEmpty(esInDbg)) {
			esInDbg += ",";
			esInDbg += es;
		} else {
			esInDbg = es;
		}
		//取最终的值
		String[] result = new String[2];
		//查询失败时使用配置的es
		if (!syncToDbgSuccess) {
			result[0] = es;
			result[1] = es;
		} else {
			result[0] = desInDbg;
			result[1] = esInDbg;
		}
		//要在后面加上des，以因为des里存在的ES是必须要相应有的
		result[1] += ("," + result[0]);
		result[1] += ",101";
		String[] esBeforeConvert = StringHelper.split(result[1], ",");//es最后一定包含101
		String[] desBeforeConvert = StringHelper.split(result[0], ",");
		//用Set去重
		Set esSet = StringHelper.StringArrayToSet(esBeforeConvert);
		Set desSet = StringHelper.StringArrayToSet(desBeforeConvert);
		if (esSet == null) {
			esSet = new HashSet();
		}
		if (desSet == null) {
			desSet = new HashSet();
		}
		//如果是取消编辑系统，需要将用户现在的es去掉
		if("cancelAuth_delete".equalsIgnoreCase(job.getOperation())){
			esSet.remove(es);
		}
		String[] esAfterConvert = (String[]) esSet.toArray(new String[0]);
		if ("cancelAuth_delete".equalsIgnoreCase(job.getOperation())) {
			if (desSet.contains(es)) {
				desSet.remove(es);
			}
		}
		// An empty DES takes the first non-101 ES in the set's iteration order. If only 101
		// remains, as in the failed cancel case, DES stays empty.
		if (esAfterConvert != null && esAfterConvert.length > 0
				&& desSet.isEmpty()) {
			for (String esStrAfterConver : esAfterConvert) {
				if (!"101".equals(esStrAfterConver)) {
					desSet.add(esStrAfterConver);//des为空es不为空的时候需要 把es值以一个add进去，作为des的第一个。
					break;
					}
			}
		}
		String[] desAfterConvert = (String[]) desSet.toArray(new String[0]);
		//最终组成的字符串。
		String finalES = StringHelper.toString(esAfterConvert, false, ",");
		String finalDES = StringHelper.toString(desAfterConvert, false, ",");
		result[1] = finalES;
		result[0] = finalDES;
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("The query result from dbg: ").append(Arrays.toString(result)).append("; ")
					.append("esBeforeConvert: ").append(Arrays.toString(esBeforeConvert))
					.append("; ").append("esAfterConvert: ").append(Arrays.toString(esAfterConvert))
					.append("; ").append("finalES: ").append(finalES).toString());
			logger.debug(new StringBuilder("The query result from dbg: ").append(Arrays.toString(result)).append("; ")
					.append("desBeforeConvert: ").append(Arrays.toString(desBeforeConvert))
					.append("; ").append("desAfterConvert: ").append(Arrays.toString(desAfterConvert))
					.append("; ").append("finalDES: ").append(finalDES).toString());	
		}
		return result;
	}
	
	/**
	* 根据key从xml字符串中获取对应的值
	* @param responseBodyAsTrimStr
	* @param key
	* @return
	*/
	private String getValueByKey(String responseBodyAsTrimStr, String key) {
		// Returns the text of one direct child of the reply's root element, or "" when the element
		// is absent or parsing fails.
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get value key ")
			.append("responseBodyAsTrimStr[").append(responseBodyAsTrimStr).append("],")
			.append("key[").append(key).append("]")
			.append(".").toString());
		}
		String returnStr = "";
		try{
			//不解析外部实体
			SAXReader reader = new SAXReader();
			// These features stop the reader from loading external entities and the external DTD
			// while parsing the remote reply.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(responseBodyAsTrimStr));
			Element root = doc.getRootElement();
			// Only direct children of the root are searched. For example,
			// <UserInfo><ES>3,101</ES></UserInfo> gives "3,101" for ES, while a nested ES element
			// is not found.
			Element esElement = root.element(key);
			if (esElement != null) {
				returnStr = esElement.getText();
			}
		} catch(Throwable e) {
			logger.error(new StringBuilder("get returnStr error while ")
			.append("responseBodyAsTrimStr[").append(responseBodyAsTrimStr).append("],")
			.append("key[").append(key).append("],")
			.toString(), e);
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("while ")
			.append("responseBodyAsTrimStr[").append(responseBodyAsTrimStr).append("],")
			.append("key[").append(key).append("],")
			.append("get returnStr [").append(returnStr).append("]")
			.append(".").toString());
		}
		return returnStr;
	}
	
	/**
	* 数据请求是否正常返回
	* @param resp
	* @return
	*/
	private boolean isRequestSucceed(String resp){
		// For example, "" gives false, a reply with <Error>false</Error> gives true, and a
		// non-empty reply with no Error tag also counts as success.
		if((!StringHelper.isEmpty(resp)) && !resp.contains("<Error>true</Error>")) {
			return true;
		}
		return false;
	}

	/**
	* 从DBG库里获取指定的用户数据
	* @param url
	* @param map
	* @param userName
	* @param plainPasswd
	* @param operation
	* @param appId
	* @param des
	* @param es
	* @return 响应内容，请求失败时为空字符串
	*/
	private String getUserInfoFromDBG(String url, Map map, String userName, String plainPasswd, String operation, String appId, String des, String es) {
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("get isUserExistInDBG info:")
			.append("url[").append(url).append("],")
			.append("map[").append(maskMap(map)).append("],")
			.append("userName[").append(userName).append("],")
			.append("appId[").append(appId).append("],")
			.append("plainPasswd[").append("******").append("],")
			.append("operation[").append(operation).append("],")
			.append("des").append(des).append("],")
			.append("es[").append(es).append("]")
			.append(".").toString());
		}
		
		// Wraps the configured DES and ES in the [DES, ES] shape buildXML expects.
		String[] queryDESAndES = new String[]{des,es};
		String xml = buildXML(map, userName, plainPasswd, operation, appId, queryDESAndES);
		//所有的内容都在xml里
		Response responseOfDB = PureClient.postHttpRequest(
				url, new HashMap(), null, xml, "text/html;charset=UTF-8", 
				"UTF-8");
		// "" stands for no response and is what callers treat as a failed query.
		String responseBodyAsTrimStr = "";
		if(responseOfDB != null) {
			responseBodyAsTrimStr = responseOfDB.getResponseBodyAsTrimStr();
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("url")
			.append(url)
			.append(", xml [").append(maskPassword(xml)).append("]")
			.toString());
			logger.debug(new StringBuilder("Original response: ").append(responseOfDB).append(";")
					.append("response body String :").append(responseBodyAsTrimStr).toString());
		}
		return responseBodyAsTrimStr;
	}
	
	/**
	* 参数为IDSContext时设置idsCtx
	* @param obj
	*/
	private void initIDSContext(Object obj) {
		// A null or non-IDSContext value leaves the field as it was.
		if(obj != null && obj instanceof IDSContext) {
			this.idsCtx =  (IDSContext)obj;
		}
	}

	/**
	* 根据用户名查找准备同步的用户。
	* @param userName
	* @return 获取准备同步的用户，查找失败时返回null。
	*/
	private User getSynchronizedUser(String userName) {
		// Uses idsCtx, so a context must already be set. A lookup error is logged and null is
		// returned.
		User user = null;
		try {
			user = idsCtx.getUserManager().findByName(userName,"");
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("while ")
				.append("userName[").append(userName).append("],")
				.append("get synchronized user[").append(user).append("].")
				.toString());
			}
		} catch (Throwable e) {
			logger.error("failed to get user by userName [" + userName + "] , idsCtx [" + idsCtx + "]", e);
		}
		return user;
	}

	/**
	* 从协作应用的features中读取DES/ES等信息。
	* @param user
	* @param idsCtxObj
	* @param job
	* @return Map中包括DES/ES等信息。
	*/
	private Map<String, String> buildMap(User user, Object idsCtxObj, SynchronizedJob job) {
		Map<String,String> allIds = new HashMap<String,String>();
		// Reads the co-app named by the job and copies selected feature values. The features
		// string is split into pairs on "," and "=". For example, "dbg=5,DES=5,appId=7" gives
		// ES=5, DES=5 and appId=7.
		if(idsCtx != null) {
				try {
					String appName = job.getCoAppName(); //获取coApp的名字
					CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(appName); //根据coApp名字查找coApp
					// An unknown co-app yields an empty map, so every caller-side default applies.
					if (coApp == null) {
						return allIds;
					}
					String features = coApp.getFeatures(); //获取coApp的features
					// The features must contain the substring "dbg"; otherwise the map stays
					// empty.
					if (!StringHelper.isEmpty(features) && features.contains("dbg")) {
						Map<String, String> idsInFeature = StringHelper.String2Map(features, ",", "=");
						String newId = idsInFeature.get("dbg");
						String DES = idsInFeature.get("DES"); 
						String appId = idsInFeature.get("appId");
						String dbgURl = idsInFeature.get("DBGURL");
						String jitURl = idsInFeature.get("JITURL");
						// Empty values are skipped rather than stored, so callers see them as
						// missing keys.
						if (!StringHelper.isEmpty(DES)) {
							allIds.put("DES", StringHelper.avoidNull(DES));
						}
						if (!StringHelper.isEmpty(appId)) {
							allIds.put("appId", StringHelper.avoidNull(appId));
						}
						if (!StringHelper.isEmpty(dbgURl)) {
							allIds.put("DBGURL", StringHelper.avoidNull(dbgURl));
						}
						if (!StringHelper.isEmpty(jitURl)) {
							allIds.put("JITURL", StringHelper.avoidNull(jitURl));
						}
						if (!StringHelper.isEmpty(newId)) {
							allIds.put("ES", newId);
						}
						return allIds;
					}
				} catch (Throwable e) {
					// An error is logged and whatever keys were gathered so far are returned;
					// idsCtxObj is used only in this message.
					logger.error("failed to get user["+user+"]'s accessed coapps by idsCtx [" + idsCtx + ""
							+ "]. original idsCtx [" + idsCtxObj + "]" , e);
				}
		}
		return allIds;
	}
	
	/**
	* 得到相应的值
	* @param map
	* @param key
	* @return
	*/
	private String extractValue(Map map,String key){
		// The map must be non-null. A missing key or null value gives "", so buildXML never
		// receives null from these fields.
		Object object=map.get(key);
		if (object!=null) {
			return object.toString();
		}
		return "";
	}
	
	/**
	* 此方法将operation转换为method：新增为app，修改为mod，删除为del，其他为app。
	* @param operation
	* @return
	*/
	private String convertMethod(String operation) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("extractMethod while ")
			.append("operation[").append(operation).append("]")
			.append(".").toString());
		}
		// Checks run in order on the lowercased operation. Anything containing "insert" returns
		// app before the mod test, and "cancelAuth_delete" is caught by the mod test before the
		// plain "delete" test.
		if(StringHelper.isEmpty(operation)) {
			return "app";
		}else if(operation.toLowerCase().contains("insert")){//新增用户
			return "app";
		}else if(operation.toLowerCase().contains("update")
				|| operation.toLowerCase().contains("enableuser")
				|| operation.toLowerCase().contains("disableuser")
				|| operation.toLowerCase().contains("addauth_insert")
				|| operation.toLowerCase().contains("cancelauth_delete")){//修改用户信息
			return "mod";
		}else if(operation.toLowerCase().contains("delete")) {//删除用户
			return "del";
		}else{//默认新增
			return "app";
		}
	}
	
	/**
	* 启用或禁用用户的操作不需要向待编稿库同步。
	* @param syncOprationOfIDS
	* @return
	*/
	private boolean isNotNeedSyncOperation(String syncOprationOfIDS) {
		// Case-insensitive substring test; for example, "disableUser" and "EnableUser" both return
		// true.
		if(syncOprationOfIDS.toLowerCase().contains("enableuser")
				|| syncOprationOfIDS.toLowerCase().contains("disableuser")) {
			return true;
		}
		return false;
	}

	/**
	* 返回字符串中的错误信息
	* @param responseHeaders
	* @param responseBody
	* @return
	* @see com.calbedor.idm.model.sync.impl.AbstractJsonProtocolBodyHandler#parse
	* (java.util.Map, java.lang.String)
	*/
	@Override
	public String parse(Map responseHeaders, String responseBody) {
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("responseBody:").append(responseBody).toString());
		}
		// The text between the first ErrorMessage tags and the first Error tags of the reply.
		String errorMsg = StringHelper.substringByFirstOccurance(responseBody, "<ErrorMessage>", "</ErrorMessage>");
		String result = StringHelper.substringByFirstOccurance(responseBody, "<Error>", "</Error>");
		//去空
		result = StringHelper.trim(result);
		errorMsg = StringHelper.trim(errorMsg);
		// "true" is returned only when the trimmed message is empty and the trimmed Error value is
		// "false". Otherwise the message is returned, which can be empty, as for
		// <Error>true</Error> with no ErrorMessage.
		if(StringHelper.isEmpty(errorMsg) && "false".equals(result)) {
			return "true";
		}
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("while responseBody[").append(responseBody).append("],")
					.append("get errorMsg[").append(errorMsg).append("],")
					.append("result[").append(result).append("].").toString());
		}
		return errorMsg;
	}
	
	/**
	* 设置邮箱接收人，通知该IdC的编辑系统管理员
	* @param event
	* @param job
	*/
	private void setEventReceiver(EventContext event, SynchronizedJob job) {
		// Collects the co-app admins' mobile values and sets them as the event's email receivers.
		String coAppName = job.getCoAppName();
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get coAppName[").append(coAppName).append("] from job[")
					.append(job).append("] when seting eventReceiver").toString());
		}
		CoApp coApp = null;
		try {
			// A lookup error is logged and treated like a missing co-app.
			coApp = idsCtx.getServiceContext().getCoAppService().findCoAppByName(coAppName);
		} catch(IdMException e) {
			logger.error(new StringBuilder("findCoAppByName error, coAppName[").append(coAppName).append("].").toString(), e);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("find coApp[").append(coApp).append("] by coAppName[").append(coAppName).append("].").toString());
		}
		// Without a co-app, or below without admins, no receivers are set on the event at all.
		if (coApp == null) {
			return;
		}
		
		// The admin list is read from the non-basic custom field IDSEXT_coAppAdmin, as a
		// comma-separated list of user names.
		CustomField coAppAdminCustomField = new CustomField();
		coAppAdminCustomField.setBasicAttribute(false);
		coAppAdminCustomField.setFieldName("IDSEXT_coAppAdmin");
		String coAppAdmins = coApp.getProperty(coAppAdminCustomField);
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get coAppAdmins[").append(coAppAdmins).append("] by CustomField[")
					.append(coAppAdminCustomField).append("]").toString());
		}
		if (StringHelper.isEmpty(coAppAdmins)) {
			return;
		}
		
		List<String> mobiles = new ArrayList<String>();
		// Each admin name is looked up through the user service. Failed lookups, unknown users and
		// users without a mobile are skipped with a log entry.
		for (String coAppAdmin : coAppAdmins.split(",")) {
			User coAppAdminUser = null;
			try {
				coAppAdminUser = idsCtx.getServiceContext().getUserService()
						.findByName(coAppAdmin, null);
			} catch (IdMException e) {
				logger.error(new StringBuilder("find coAppAdminUser error by userName[").append(coAppAdmin).append("].").toString(), e);
				continue;
			}
			if (coAppAdminUser == null) {
				logger.warn(new StringBuilder("find coAppAdminUser return null by userName[").append(coAppAdmin).append("].").toString());
				continue;
			}
			String mobile = coAppAdminUser.getMobile();
			if (StringHelper.isEmpty(mobile)) {
				logger.warn(new StringBuilder("coAppAdminUser's monile is empty, coAppAdminUser[")
						.append(coAppAdminUser).append("].").toString());
				continue;
			}
			mobiles.add(mobile);
		}
		
		String[] mobileArray = new String[mobiles.size()];
		// The mobile values collected are passed to setEmailReceivers; the array is empty when
		// every admin was skipped.
		event.setEmailReceivers(mobiles.toArray(mobileArray));
	}
	public static ConnectionInfo connectionInfo_static;
}
