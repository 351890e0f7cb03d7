/*
 * Validates the form of a notify URL before any request is sent, as one handler in the chain from
 * CommonCoAppURLUnitHandler. The URL must first be a valid HTTP URL, or code 41006 is recorded.
 * When a CoApp is supplied and its type is simple P3P, the URL must also end with the client page
 * for its tech platform. Each failure records a code, a description and advices from
 * coAppStatusManager and returns immediately. Otherwise the same content goes on to the next
 * handler if canPassToNextHandler permits.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import org.apache.log4j.Logger;

/**
 * 校验通知应用的URL格式的处理器
 * 
 */
public class MalformedCoAppNotifyURLUnitHandler extends
		CommonCoAppURLUnitHandler {

	private static final Logger logger = Logger
			.getLogger(MalformedCoAppNotifyURLUnitHandler.class);

	/**
	 * Remains null when the two-argument constructor is used, which disables the P3P suffix
	 * checks.
	 */
	private CoApp coApp;

	private CoAppStatusManager coAppStatusManager;

	public MalformedCoAppNotifyURLUnitHandler(String unitName,
			CoAppStatusManager coAppStatusManager) {
		this.coAppStatusManager = coAppStatusManager;
		unitResult = new AnalysisUnit();
		unitResult.setUnitName(unitName);
	}

	// 引入coApp
	public MalformedCoAppNotifyURLUnitHandler(String unitName, CoApp coApp,
			CoAppStatusManager coAppStatusManager) {
		this.coAppStatusManager = coAppStatusManager;
		unitResult = new AnalysisUnit();
		unitResult.setUnitName(unitName);
		this.coApp = coApp;
	}

	@Override
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException {
		logger
				.debug("In MalformedCoAppRootURLUnitHandler.hanlderAnalysis");

		// 若非自己的处理范围，则交给下一个处理器
		if (!shouldHandle(content)) {
			logger
					.debug("should not handle by me, so pass to next handler is existed");

			return passToNextHandler(content);
		}

		coAppUrl = (String) content;
		// 将被处理的当前应用系统的URL作为本处理单元的描述
		unitResult.setUnitDesc(coAppUrl);

		// The general validity check runs first, so a malformed URL is never checked for suffixes.
		if (!UrlUtil.isValidHttpUrl(coAppUrl)) {
			unitResult.setResponseCode(41006);
			unitResult.setResultDesc("不是有效的URL");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage()
					.findAdvices(unitResult.getResponseCode()));
			return unitResult;
		}
		if (null != coApp) {
			if (CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coApp.getCoAppType())) {// 简单p3p应用登录
				if ("PHP".equals(coApp.getTechPlatform())
						&& !StringHelper.isEmpty(coAppUrl)
						&& !coAppUrl.endsWith("ids_client.php")) {
					// p3p通知地址要以ids_client.php结尾
					unitResult.setResponseCode(41015);
					unitResult.setResultDesc("不是有效的通知URL");
					unitResult.setAdvices(coAppStatusManager.getAdviceSage()
							.findAdvices(unitResult.getResponseCode()));
					return unitResult;
				} else if ("ASP.NET".equals(coApp
						.getTechPlatform())
						&& !StringHelper.isEmpty(coAppUrl)
						&& !coAppUrl
								.endsWith("idsClient.aspx")) {
					// P3P通知URL要以idsClient.aspx结尾
					unitResult.setResponseCode(41016);
					unitResult.setResultDesc("不是有效的通知URL");
					unitResult.setAdvices(coAppStatusManager.getAdviceSage()
							.findAdvices(unitResult.getResponseCode()));
					return unitResult;
				} else if ("JAVA".equals(coApp
						.getTechPlatform())
						&& !StringHelper.isEmpty(coAppUrl)
						&& !coAppUrl.endsWith("ids_client.jsp")) {
					// jsp通知URL要以ids_client.jsp结尾
					unitResult.setResponseCode(41019);
					unitResult.setResultDesc("不是有效的通知的URL");
					unitResult.setAdvices(coAppStatusManager.getAdviceSage()
							.findAdvices(unitResult.getResponseCode()));
					return unitResult;
				}
			}
		}

		logger.debug(new StringBuilder().append("unitResult is: ").append(
				unitResult).toString());

		// 若可以将请求转交给下一个处理器，则执行
		if (canPassToNextHandler()) {
			logger.debug("pass to next handler");
			// Only URLs that passed every applicable check reach this point.
			return getNextHandler().hanlderAnalysis(content);
		} else {
			return unitResult;
		}
	}
}
