/*
 * Sends identity synchronization jobs for users and groups to an application server over HTTP.
 * synchronize turns the job's object type and operation into a command name with getCmd. It looks
 * up the target URL in the connection info under the job's operation. It then calls the IDSWrapper
 * group or user sync, depending on whether the job is a GroupSynchronizedJob. extractError turns a
 * bad reply into a SynchronizerException. validate first probes the "validateUrl" entry with an
 * HTTP HEAD request and only then defers to the superclass check.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.GroupSynchronizedJob;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

public class SocketSynchronizer extends AbstractSynchronizer {
	private static final Logger LOG = Logger.getLogger(SocketSynchronizer.class);

	public void start() {
		// 如果需要新建什么连接的话，可以在这建
	}

	public void stop() {
		// 如果需要关闭什么连接的话，可以在这关闭
	}

	public void synchronize(SynchronizedJob job, ConnectionInfo connections) throws SynchronizerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("SocketSynchronizer synchronize() started. at " + new Date() + ", with SynchronizedJob: " + job);
			LOG.debug("connections is:" + StringHelper.Map2String(connections));
		}
		// getCmd yields null when the object type is neither "Group" nor "User", or when a Group
		// job is not an insert, delete or update, so such jobs stop here.
		String idsCmd = this.getCmd(job);
		if (LOG.isDebugEnabled())
			LOG.debug("IdsCmd:" + idsCmd);

		if (idsCmd == null) {
			throw new SynchronizerException("failed to get cmd from synchronize job(" + job + ").");
		}

		String action = null;
		// The connection map must hold one URL per operation, keyed by the same string the job
		// reports from getOperation().
		action = (String) connections.get(job.getOperation());
		if (action == null) {
			throw new SynchronizerException("failed to get action from infos(" + StringHelper.Map2String(connections) + ")by operation (" + job.getOperation() + ").");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Action :" + action);
		}
		Response res = null;
		// 组同步
		if (job instanceof GroupSynchronizedJob) {
			// Group jobs send the group DN, while user jobs send an optional "groupName" property;
			// if that key is absent, a null group name is passed on.
			res = IDSWrapper.httpGetSyncGroup(action, idsCmd, job.getUserName(), job.getSourceName(), job.getGroupDN());
		} else {
			Map propertiesMap = job.getPropertiesMap();
			String groupName = (String) propertiesMap.get("groupName");
			res = IDSWrapper.httpGetSyncUser(action, idsCmd, job.getUserName(), groupName, job.getSourceName());
		}
		// The Response is only checked, never returned, so a successful synchronize has no result
		// beyond not throwing.
		extractError(res);
	}

	/**
	 * 解析错误信息
	 *
	 * @param responseClient
	 * @throws SynchronizerException
	 */
	private void extractError(Response responseClient) throws SynchronizerException {
		// Any status other than exactly 200 counts as failure, including other 2xx codes.
		if (responseClient.getStatusCode() != 200) {
			LOG.warn("Configuration is wrong, cannot send message to :[" + responseClient.getRequestURL() + "] , code from appServer:[" + responseClient.getStatusCode() + "]:" + responseClient.getExceptionInfo() + "," + responseClient.getMainInfo());
			throw new SynchronizerException("同步信息配置错误，无法发送到指定地址", "应用端服务器返回的状态码：[" + responseClient.getStatusCode() + "]，应用端服务器返回的错误信息：" + responseClient.getExceptionInfo() + "," + responseClient.getMainInfo(), new Throwable());
		}
		String actionResult = responseClient.getResponseBodyAsTrimStr();
		// A 200 reply still fails when its trimmed body is empty; the content of a non-empty body
		// is not inspected.
		if (StringHelper.isEmpty(actionResult)) {// 报错了
			LOG.warn("Messages send OK, but appServer did not response the expect result. Details :response [" + responseClient.getRequestURL() + "] ,(CODE=200), result[" + actionResult + "],Exception:" + (responseClient.getExceptionInfo() == null ? "" : responseClient.getExceptionInfo()));
			throw new SynchronizerException("消息发送正常，应用端未正确解析并返回预期格式数据", "Request URL:" + responseClient.getRequestURL() + ",StatusCode:" + responseClient.getStatusCode() + ",Exception:" + (responseClient.getExceptionInfo() == null ? "" : responseClient.getExceptionInfo()) + ",Body:" + responseClient.getResponseBodyAsTrimStr(), new Throwable());
		}
	}

	/**
	 * Maps object type plus operation flags to a command, checked in the order insert, delete,
	 * update; for example, a User job whose isDelete() is true gives "delUser". For a User job
	 * with none of the three flags, the raw operation string is passed through unchanged, but
	 * Group has no such fallback.
	 */
	private String getCmd(SynchronizedJob job) {
		String idsCmd = null;
		if (LOG.isDebugEnabled()) {
			LOG.debug("job.getType():" + job.getClass());
			LOG.debug("job.getOperation():" + job.getOperation());
		}
		// Comparing against simple class names means getObjType() must hold exactly "Group" or
		// "User".
		if (Group.class.getSimpleName().equals(job.getObjType()))
		{
			if (job.isInsert()) {
				idsCmd = "addGroup";
			} else if (job.isDelete()) {
				idsCmd = "delGroup";
			} else if (job.isUpdate()) {
				idsCmd = "updGroup";
			}
		} else if (User.class.getSimpleName().equals(job.getObjType())) {
			if (job.isInsert()) {
				idsCmd = "addUser";
			} else if (job.isDelete()) {
				idsCmd = "delUser";
			} else if (job.isUpdate()) {
				idsCmd = "updUser";
			} else
				idsCmd = job.getOperation();
		}
		return idsCmd;
	}

	public String getDesc() {
		return "Socket";
	}

	public String getName() {
		return "Socket";
	}

	/**
	 * 验证该同步的配置是否有错误
	 *
	 * @param connections
	 *            配置信息
	 * @return
	 * @throws SynchronizerException
	 */
	public boolean validate(Map connections) throws SynchronizerException {
		// A missing "validateUrl" entry fails with code -100 before the superclass validation
		// runs.
		validateAction(connections, "validateUrl", -100, "not set insert url!");
		return super.validate(connections);
	}

	private void validateAction(Map connections, String action, int errorCode, String errorMessage) throws SynchronizerException {
		String url = (String) connections.get(action);
		if (url == null) {
			throw new SynchronizerException(errorCode, errorMessage);
		}
		Map headers = new Hashtable();
		// The probe is a HEAD request with a fixed test userName query parameter, no headers and
		// no name-value pairs.
		Response resp = PureClient.headHttpResponse(url + "?userName=test001", headers, null, new NameValuePair[]{}, false);
		if (LOG.isDebugEnabled() && resp != null) {
			LOG.debug("response:" + resp + "," + resp.getStatusCode() + "," + resp.getMainInfo());
		}
		if (resp != null) {
			if (resp.isFail()) {
				// The HTTP status is negated to form the error code, so a 404 reply is raised as
				// -404.
				throw new SynchronizerException(-1 * resp.getStatusCode(), resp.getExceptionInfo());
			}
		} else {
			// A null response is reported with the same code and message as a missing URL.
			throw new SynchronizerException(errorCode, errorMessage);
		}
	}

	public boolean isDelay() {
		return false;
	}
}
