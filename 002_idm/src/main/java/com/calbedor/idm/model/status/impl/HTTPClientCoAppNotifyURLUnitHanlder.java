/*
 * Checks a co-application's notify URL by POSTing "ping" to it and judging the reply, as one link
 * in the handler chain inherited from CommonCoAppURLUnitHandler. hanlderAnalysis passes content it
 * should not handle onward; otherwise it puts the URL into unitResult and calls checkNotifyUrl.
 * For P3P and federated types the HTTP status alone decides the outcome. Other types get a second
 * ping on the same HttpClient and HttpState, and the second semicolon-separated field of both
 * replies is compared. Each failure path writes a response code, a description and the advices
 * that coAppStatusManager looks up for that code into the shared unitResult.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.util.StringHelper;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * 通过org.apache.commons.httpclient.HttpClient包来发送HTTP请求，校验通知应用的URL的处理器
 * 
 */
public class HTTPClientCoAppNotifyURLUnitHanlder extends CommonCoAppURLUnitHandler {

	private static final Logger logger = Logger
			.getLogger(HTTPClientCoAppNotifyURLUnitHanlder.class);

	/**
	 * Its type selects the branch in checkNotifyUrl, and its tech platform selects the P3P failure
	 * code. Its name is the prefix that parseRespose expects in a reply.
	 */
	private CoApp coApp;

	/**
	 * Set once in the constructor and used by parseRespose: token-type apps get codes 41011/41012,
	 * all others get 41008/41009.
	 */
	boolean ssoapiCoApp;

	private CoAppStatusManager coAppStatusManager;

	/**
	 * 20 * 1000 = 20000 ms, used by buildHttpClient as both the socket read timeout and the
	 * connect timeout.
	 */
	private static final int CONN_TIMEOUT = 20 * 1000; // 连接超时与读取超时，单位毫秒

	public HTTPClientCoAppNotifyURLUnitHanlder(String unitName, CoApp coApp,
			CoAppStatusManager coAppStatusManager) {
		this.unitResult = new AnalysisUnit();
		this.unitResult.setUnitName(unitName);
		this.coApp = coApp;
		this.coAppStatusManager = coAppStatusManager;
		// coApp is dereferenced here, so passing a null coApp throws NullPointerException at
		// construction.
		this.ssoapiCoApp = CoApp.COAPP_TYPE_TOKEN.equals(coApp.getCoAppType());
	}

	@Override
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException {

		logger
				.debug("In HTTPClientCoAppRootURLUnitHanlder.hanlderAnalysis");

		// 若非自己的处理范围，则交给下一个处理器
		if (!shouldHandle(content)) {
			logger
					.debug("should not handle by me, so pass to next handler is existed");
			return passToNextHandler(content);
		}

		// The cast assumes content is a String; any other object throws ClassCastException here.
		String notifyUrl = (String) content;
		// 将被处理的当前应用系统的URL作为本处理单元的描述
		unitResult.setUnitDesc(notifyUrl);

		return checkNotifyUrl(notifyUrl);

	}

	private AnalysisUnit checkNotifyUrl(String notifyUrl) throws IdMException {
		HttpClient httpClient = buildHttpClient();

		// One HttpState is shared by both pings, so the second request carries any cookies the
		// first reply set. The session-id comparison relies on this.
		HttpState httpState = new HttpState();
		Response res = IDSWrapper.httpPost(httpClient, notifyUrl,
				"ping", httpState, true);
		// P3P应用的通知URL，http状态码必须为200
		if (CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coApp.getCoAppType())
				&& res.getStatusCode() != 200) {
			// Example: a simple P3P app whose URL answers 404 ends here with a platform-specific
			// code, and the chain is not continued.
			return dealWithP3PFailResult(res);
		} else if ((CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coApp.getCoAppType()) || CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT
				.equals(coApp.getCoAppType())
				|| CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coApp.getCoAppType()))
				&& res.getStatusCode() == 200) {
			// Any of the three P3P/federated types answering 200 counts as success without the
			// reply body being inspected.
			return dealWithSuccessResult(notifyUrl);
		} else if ((CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT.equals(coApp
				.getCoAppType()) || CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coApp
				.getCoAppType()))
				&& res.getStatusCode() != 200) {
			// Every non-200 status for the two federated types is reported with the single code
			// 41020.
			return dealWithFederatedFailResult(res);
		} else {

			// 第一次通知，获取粗会话标识
			String[] firstResponseParams = buildFirstHttpPingResponse(res);

			// 再次请求，比较两次响应的粗会话标识
			executeSecondHttpPing(httpClient, firstResponseParams, notifyUrl,
					httpState);

			// This is reached even when parseRespose or compareCoSessionIds has written a failure
			// into unitResult. Whether the chain continues is left to canPassToNextHandler.
			return dealWithSuccessResult(notifyUrl);
		}

	}

	/**
	 * 第一次通知，获取粗会话标识
	 * 
	 * @param res
	 * @throws com.calbedor.idm.exception.IdMException
	 * @return
	 */
	private String[] buildFirstHttpPingResponse(Response res)
			throws IdMException {
		// Stays null when parseRespose rejects the reply, which makes executeSecondHttpPing skip
		// the second request.
		String[] firstResponseParams = null;
		if (parseRespose(res)) {
			// Example: for coAppName "crm", the reply "crm;S1" splits into ["crm", "S1"], and "S1"
			// is the session id compared later.
			firstResponseParams = getResponseParams(res);
		}

		logger
				.debug(new StringBuilder().append("coApp[").append(
						coApp.getDisName()).append(
						"] first notify response of mock HTTP request: ")
						.append(res.getMainInfo()).append(
								", firstResponseParams=").append(
								firstResponseParams).toString());
		return firstResponseParams;
	}

	/**
	 * 再次请求通知URL，比较两次响应的粗会话标识
	 * 
	 * @param httpClient
	 * @param firstResponseParams
	 * @param notifyUrl
	 * @param httpState
	 * @throws com.calbedor.idm.exception.IdMException
	 */
	private void executeSecondHttpPing(HttpClient httpClient,
			String[] firstResponseParams, String notifyUrl, HttpState httpState)
			throws IdMException {
		Response secondResponse = null;
		String[] secondResponseParams = null;
		// The second request is sent only when the first reply had at least two fields. A first
		// reply without a session id field therefore ends the check with no comparison.
		if (firstResponseParams != null && firstResponseParams.length > 1) {

			secondResponse = IDSWrapper.httpPost(
					httpClient,
					notifyUrl,
					"ping",
					httpState,
					true);
			secondResponseParams = getResponseParams(secondResponse);

			// 是否识别成功通过比较两次获得的粗会话标识获得
			if (parseRespose(secondResponse) && secondResponseParams != null
					&& secondResponseParams.length > 1) {
				// Only index 1 of each reply is compared. The second reply must also pass
				// parseRespose, which writes its own failure code if it does not.
				compareCoSessionIds(firstResponseParams[1],
						secondResponseParams[1]);
			}
		}

		logger.debug(new StringBuilder().append("coApp[").append(coApp).append(
				"], notifyUrl[").append(notifyUrl).append(
				"]  second notify secondResponse[").append(secondResponse)
				.append("], secondResponseParams[")
				.append(secondResponseParams).append("]").toString());
	}

	/**
	 * content is the notify URL. It is forwarded unchanged so the next handler sees the same
	 * input.
	 */
	private AnalysisUnit dealWithSuccessResult(Object content)
			throws IdMException {
		logger.debug(
				new StringBuilder().append("unitResult is: ").append(
						unitResult).toString());

		if (canPassToNextHandler()) {
			logger.debug("pass to next handler");
			return getNextHandler().hanlderAnalysis(content);
		} else {
			return unitResult;
		}
	}

	/**
	 * The code is chosen by tech platform: PHP gives 41017, ASP.NET gives 41018, JAVA gives 41019,
	 * and any other platform falls back to 41017.
	 */
	private AnalysisUnit dealWithP3PFailResult(Response res)
			throws IdMException {
		if ("PHP".equals(coApp.getTechPlatform())) {
			unitResult
					.setResponseCode(41017);
		} else if ("ASP.NET".equals(coApp.getTechPlatform())) {
			unitResult
					.setResponseCode(41018);
		} else if ("JAVA".equals(coApp.getTechPlatform())) {
			unitResult
					.setResponseCode(41019);
		} else {
			unitResult
					.setResponseCode(41017);
		}
		unitResult.setResultDesc(new StringBuilder().append(
				"HTTP请求通知URL响应结果不正确：").append(res.getStatusCode())
				.toString());
		// Advices are looked up by the code set just above, so the code must be assigned before
		// this call.
		unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(
				unitResult.getResponseCode()));
		return this.unitResult;
	}

	private AnalysisUnit dealWithFederatedFailResult(Response res)
			throws IdMException {
		unitResult
				.setResponseCode(41020);
		unitResult.setResultDesc(new StringBuilder().append(
				"HTTP请求应用回调地址响应结果不正确：").append(res.getStatusCode())
				.toString());
		unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(
				unitResult.getResponseCode()));
		return this.unitResult;
	}

	/**
	 * A new client is built for each check, with 20000 ms connect and read timeouts, Nagle's
	 * algorithm off, linger 0 and stale checking disabled. Both pings of one check reuse this
	 * client.
	 */
	private HttpClient buildHttpClient() {

		// 为发送Http请求进行连接管理器的参数设置
		HttpClient httpClient = new HttpClient();
		HttpConnectionManager httpConnManager = httpClient
				.getHttpConnectionManager();

		// The parameters are applied only when the client exposes a connection manager; otherwise
		// the client keeps its defaults.
		if (httpConnManager != null) {
			HttpConnectionManagerParams mgrParams = new HttpConnectionManagerParams();
			// 设置读取超时
			int timeout = CONN_TIMEOUT;
			mgrParams.setSoTimeout(timeout);
			// Turn off Nagle's algorithm to improve performance.
			mgrParams.setTcpNoDelay(true);

			mgrParams.setConnectionTimeout(CONN_TIMEOUT);

			mgrParams.setLinger(0);

			mgrParams.setStaleCheckingEnabled(false);
			httpConnManager.setParams(mgrParams);

		}

		return httpClient;
	}

	/**
	 * 比较通知URL两次提交请求返回的粗会话标识
	 * 
	 * @param firstCoSessionId
	 * @param secondCoSessionId
	 */
	private void compareCoSessionIds(String firstCoSessionId,
			String secondCoSessionId) throws IdMException {
		// 通知URL两次提交请求返回的粗会话标识不一致
		if (StringHelper.isEmpty(firstCoSessionId)
				|| StringHelper.isEmpty(secondCoSessionId)
				|| !firstCoSessionId.equals(secondCoSessionId)) {
			// An empty id on either side counts as a mismatch, as do different ids. Example: "S1"
			// and "S2" give code 41013.
			unitResult
					.setResponseCode(41013);
			// The buffer starts with a capacity of 256; it grows if the description is longer.
			StringBuffer resultDesc = new StringBuffer(256);
			resultDesc
					.append(
							new StringBuilder()
									.append("通知应用的URL能被HTTP方式请求到，但两次请求获得的响应会话SessionId不一致， 第一次响应会话标识为[")
									.append(firstCoSessionId).append(
											"], 第二次响应会话标识为[").append(
											secondCoSessionId).append("]!")
									.toString());

			unitResult.setResultDesc(resultDesc.toString());
			// The advices are tied to 41013, which was set on unitResult just before.
			unitResult.setAdvices(coAppStatusManager.getAdviceSage()
					.findAdvices(unitResult.getResponseCode()));
			logger
					.error(new StringBuilder()
							.append("通知应用的URL能被HTTP方式请求到，但两次请求获得的响应会话SessionId不一致， 第一次响应会话标识为[").append(
									firstCoSessionId).append("], 第二次响应会话标识为[")
							.append(secondCoSessionId).append("]!").toString());
		}

		logger.info(new StringBuilder().append("通知应用的URL能被HTTP方式请求到，").append(
				"并且两次请求获得的响应会话SessionId一致, 第一次响应会话标识为[").append(firstCoSessionId)
				.append("], 第二次响应会话标识为[").append(secondCoSessionId).append("]!")
				.toString());
	}

	/**
	 * Splits the reply's main info on ";"; field 0 is the app-name prefix and field 1 is the
	 * session id.
	 */
	private String[] getResponseParams(Response res) {
		return StringHelper.split(res.getMainInfo(), ";");
	}

	/**
	 * Returns true only if the response is non-null, its status is fine, and its main info is
	 * non-empty and starts with coApp's name. Each false path records a code, a description and
	 * advices.
	 */
	private boolean parseRespose(Response res) throws IdMException {
		// HTTP请求失败
		if (res == null) {
			// A null response means the POST produced nothing. It is reported with the same codes
			// as a bad status.
			if (this.ssoapiCoApp) {
				unitResult
						.setResponseCode(41011);
			} else {
				unitResult
						.setResponseCode(41008);
			}
			StringBuffer resultDesc = new StringBuffer(256);
			resultDesc.append("通知应用的URL无法通过HTTP方式请求到。");
			unitResult.setResultDesc(resultDesc.toString());
			unitResult.setAdvices(coAppStatusManager.getAdviceSage()
					.findAdvices(unitResult.getResponseCode()));
			return false;
		}

		// 根据HTTP状态码判断
		if (!res.statusCodeIsFine()) {
			if (this.ssoapiCoApp) {
				unitResult
						.setResponseCode(41011);
			} else {
				unitResult
						.setResponseCode(41008);
			}
			StringBuffer resultDesc = new StringBuffer(256);
			resultDesc
					.append(
							new StringBuilder()
									.append("通知应用的URL无法通过HTTP方式请求到。实际HTTP响应: ")
									.append(res.getMainInfo()).append("。")
									.toString());
			// The exception text is appended only when present, so a plain bad status gives a
			// shorter description.
			if (!StringHelper.isEmpty(res.getExceptionInfo())) {
				resultDesc.append(
						new StringBuilder().append("错误原因： ").append(
								res.getExceptionInfo()).toString());
			}
			unitResult.setResultDesc(resultDesc.toString());
			unitResult.setAdvices(coAppStatusManager.getAdviceSage()
					.findAdvices(unitResult.getResponseCode()));
			return false;
		}

		// 校验响应是否符合预期
		if (res.statusCodeIsFine()) {
			if (StringHelper.isEmpty(res.getMainInfo())) {
				if (this.ssoapiCoApp) {
					unitResult
							.setResponseCode(41012);
				} else {
					unitResult
							.setResponseCode(41009);
				}
				unitResult
						.setResultDesc(new StringBuilder()
								.append(
										"通知应用的URL可以通过HTTP方式请求到。但响应与预期不符，预期响应为: ").append(
										coApp.getCoAppName()).append(
										"； 实际响应为空，错误原因： ").append(
										res.getExceptionInfo()).toString());
				unitResult.setAdvices(coAppStatusManager.getAdviceSage()
						.findAdvices(unitResult.getResponseCode()));
				return false;
			} else if (!res.getMainInfo().startsWith(coApp.getCoAppName())) {
				if (this.ssoapiCoApp) {
					unitResult
							.setResponseCode(41012);
				} else {
					unitResult
							.setResponseCode(41009);
				}
				unitResult.setResultDesc(new StringBuilder().append(
						"通知应用的URL可以通过HTTP方式请求到。但响应与预期不符，预期响应为: ").append(
						coApp.getCoAppName()).append("； 实际响应为： ").append(
						res.getMainInfo()).toString());
				unitResult.setAdvices(coAppStatusManager.getAdviceSage()
						.findAdvices(unitResult.getResponseCode()));
				return false;
			}

		}

		return true;
	}

}
