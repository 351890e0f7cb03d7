/*
 * Formats one analysis result and either renders it in full (show) or builds a chart-data string
 * for a single source page (getValue). Each call creates its own formatter and render and brackets
 * their use with start and stop. start must run first, because it stores the context that those
 * helpers receive.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.dev4.jdk16.utils.Base64Util;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IFormattedData;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultFormatter;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultRender;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultViewer;
import com.calbedor.idm.util.RequestContext;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 分析结果的展示类<br>
 * 展示第一层的数据。
 */
public class UserOperationAnalysisResultDefaultViewer implements IUserOperationAnalysisResultViewer {
	/**
	 * Set only by start. It stays null until then and is handed to every formatter and render.
	 */
	private IDSContext idsCtx;
	private static final Logger logger = Logger.getLogger(UserOperationAnalysisResultDefaultViewer.class);

	@Override
	public String show(RequestContext requestContext, HttpServletResponse response, UserOperationAnalysisResult analysisResult) {
		IUserOperationAnalysisResultFormatter formatter = new UserOperationFleeRateFormatter();
		formatter.start(idsCtx);
		IFormattedData formatData = formatter.format(analysisResult);
		formatter.stop();
		IUserOperationAnalysisResultRender render = new UserOperationFleeRateRender();
		render.start(idsCtx);
		Object result = render.render(formatData);
		render.stop();
		return (String) result;
	}

	@Override
	public String getValue(UserOperationAnalysisResult analysisResult, String... key) {
		IUserOperationAnalysisResultFormatter formatter = new UserOperationFleeRateFormatter();
		formatter.start(idsCtx);
		IFormattedData formatData = formatter.format(analysisResult);
		formatter.stop();
		StringBuffer operateUrls = new StringBuffer();// 这里逻辑为拼一个字符串返回给前台，图上显示的形式
		int totalGo = 0;// 只统计跳转成功的次数
		int count = 0;// 总共的数目
		String referUrlStr = Base64Util.encode(key[0]);

		try {
			for (Map.Entry<Object, Object> result : formatData.getMap().entrySet()) {
				String t_k = (String) result.getKey();
				if (!t_k.startsWith(referUrlStr + "_")) {
					continue;
				}

				// 值为";去向_次数;去向_次数...", 去向为空的是未跳转的请求
				for (String operateUrlWithCount : result.getValue().toString().substring(1).split(";")) {
					// The count is added before the empty-destination check, so unjumped requests
					// raise count but not totalGo.
					int nowNumber = StringHelper.parseInt(operateUrlWithCount.split("_")[1]);// 该去向的次数。需要转换到整型
					count = count + nowNumber;
					if (operateUrlWithCount.startsWith("_")) {
						continue;
					}
					String operateUrl = Base64Util.decode((operateUrlWithCount.split("_")[0]));
					// Escaping keeps the URL inside a single-quoted literal. Every item, including
					// the last, ends with a comma.
					operateUrls.append("['" + operateUrl.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") + "'," + nowNumber + "]").append(",");// 出口次数
					totalGo = totalGo + nowNumber;// 跳转的次数
				}
			}

			// This item is appended even when no key matched, in which case it is ['missed',0].
			operateUrls.append("['missed'," + (count - totalGo) + "]").append(",");// 未跳转的次数
		} catch (Throwable e) {
			logger.error(new StringBuilder("failed to get result from formattedData [").append(formatData).append("], key [").append(key).append("]")
					.toString(), e);
		}
		return operateUrls.toString();
	}

	@Override
	public void start(IDSContext idsContext) {
		this.idsCtx = idsContext;
	}

	@Override
	public void stop() {

	}

}
