/*
 * Builds an HTML page that shows, for each refer URL and title, the percentage of requests that
 * fled and the share taken by each other destination. render writes the header through
 * getBodyHead, then one table row for each key from getKeys. Each key is split on the underscore
 * into an encoded refer and title, and both are decoded with Base64Util. The counts in each row's
 * map value are divided by that row's total from getValue. Decoded URLs and titles pass through
 * escapeHtml before they enter the markup, and start and stop keep no state.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.dev4.jdk16.utils.Base64Util;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IFormattedData;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultRender;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserOperationFleeRateRender implements IUserOperationAnalysisResultRender {
	private static final Logger logger = Logger.getLogger(UserOperationFleeRateRender.class);

	@Override
	public void start(IDSContext idsContext) {

	}

	@Override
	public void stop() {

	}

	@Override
	public Object render(IFormattedData formatData) {
		StringBuffer result = new StringBuffer();
		Map<Object, Object> resultMap = formatData.getMap();
		result.append(getBodyHead(formatData));
		result.append(
				"<table id=\"list_table\" cellspacing=\"1\" cellpadding=\"2\" border=\"1\"  style=\"table-layout:fixed;word-break: break-all;\"><tbody><tr id=\"first_tr\"><td width=\"30%\" >分析目标URL</td><td width=\"10%\" >逃离的请求比例</td><td>未逃离的请求去向</td></tr></tbody><tbody>");
		// Maps each decoded refer URL to its decoded title, so a destination that is also a refer
		// URL is labelled by that title instead of by its raw URL. A key with no underscore uses
		// the refer as its own title.
		Map<String, String> urlAndTitleMap = new HashMap<>();
		for (String rowKey : formatData.getKeys()) {
			String[] keys = rowKey.split("_");
			String refer = keys[0];
			String title = refer;
			if (keys.length > 1) {
				title = keys[1];
			}
			urlAndTitleMap.put(Base64Util.decode(refer), Base64Util.decode(title));
		}

		try {
			for (String rowKey : formatData.getKeys()) {
				String operates = (String) resultMap.get(rowKey);
				String[] keys = rowKey.split("_");
				String refer = keys[0];
				String title = refer;
				if (keys.length > 1) {
					title = keys[1];
				}

				// The formatter starts every value with a semicolon, and this removes it before
				// the split.
				operates = operates.substring(1);// 去除开头的分号
				String[] operateUrlsWithCount = operates.split(";");// 获得请求去向
				String showTip = "<table>";// 展示的提示
				BigDecimal fleeRate = new BigDecimal(0);// 用户逃离率，即去向为空的请求占总数的百分比
				// Each share is count times 100 divided by the row total, rounded to two places
				// with HALF_DOWN. For ;X_3;_1 the total is 4: the entry with an empty destination
				// gives a fleeRate of 25.00, and X gives 75.00% plus a link in the tip table.
				for (String operateUrlWithCount : operateUrlsWithCount) {
					String operateUrl = operateUrlWithCount.split("_")[0];
					String titleForThisUrl = urlAndTitleMap.get(Base64Util.decode(operateUrl));
					if (StringHelper.isEmpty(titleForThisUrl)) {
						titleForThisUrl = Base64Util.decode(operateUrl);
					}
					// An empty part before the underscore marks requests that had no destination,
					// and these are the ones counted as fleeing.
					if (StringHelper.isEmpty(operateUrl)) {
						fleeRate = new BigDecimal(operateUrlWithCount.split("_")[1]).multiply(new BigDecimal(100)).divide(new BigDecimal(formatData.getValue(rowKey)), 2,
								RoundingMode.HALF_DOWN);
					} else {// 计算该去向占总数的百分比
						BigDecimal result2 = new BigDecimal(operateUrlWithCount.split("_")[1]).multiply(new BigDecimal(100)).divide(new BigDecimal(formatData.getValue(rowKey)), 2,
								RoundingMode.HALF_DOWN);
						// Destinations that round to 0.00% are left out of the tip table.
						if (result2.compareTo(new BigDecimal(0)) != 0) {
							showTip = showTip + "<tr><td width=\"80px;\"><li>" + result2 + "%</td><td><a href=\"" + escapeHtml(Base64Util.decode(operateUrl)) + "\">"
									+ escapeHtml(titleForThisUrl) + "</a></li></td></tr>";
						}
					}
				}

				if (StringHelper.isEmpty(showTip)) {
					showTip = "无";
				}
				// The first cell's title attribute and link both use the escaped decoded refer
				// URL, and the third cell closes the tip table opened as showTip.
				result.append("<tr class=\"td_m_out\" onMouseOver=\"javascript:mOver(this,'td_m_over');\" onMouseOut=\"javascript:mOut(this,'td_m_out');\">"
						+ "<td  style=\"border-bottom: 1px solid #62738F;\" bordercolor=\"gray\" title=\"" + escapeHtml(Base64Util.decode(refer)) + "\">");
				result.append("<a href=\"" + escapeHtml(Base64Util.decode(refer)) + "\">" + escapeHtml(Base64Util.decode(title)) + "</a>");
				result.append("</td><td  style=\"border-bottom: 1px solid #62738F;\" bordercolor=\"gray\">" + fleeRate
						+ "%</td><td  style=\"border-bottom: 1px solid #62738F;\" bordercolor=\"gray\">" + showTip + "</table></td></tr>");
			}
		} catch (Throwable e) {
			// A failure in any row ends the loop but keeps the rows already written, and the
			// closing markup below is still appended.
			logger.error(new StringBuilder("error while get result from formatData [").append(formatData).append("]").toString(), e);
		}
		result.append("</tbody></table></div></div>");
		result.append("<div class=\"btm_div\"><span><input type=\"button\" onclick=\"javascript:history.go(-1)\" value=\"返回\" ></span></div>");
		return result.toString();
	}

	/**
	 * 对输出到页面中的文本进行HTML转义
	 */
	private static String escapeHtml(String text) {
		// Null passes through as null. Ampersands are replaced first, so the entities added by the
		// later replacements are not escaped a second time.
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * The job name from getXKey is escaped. The title from getTitle goes in as it is, and
	 * UserFleeRateData returns it as fixed text.
	 */
	private String getBodyHead(IFormattedData formatData) {
		String result = "<div class=\"container\"><div id=\"header\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">"
				+ "<tr><td id=\"header_l\"><div class=\"l_first\"><div class=\"trans_3d\"><img src=\"../images/bit_white.gif\" alt=\"bit_white\" width=\"16\" height=\"16\">"

				+ "</div></div><div class=\"windowname\" title=\"逃离率指用户访问了网站A的页面A一次，未做任何操作就关掉了浏览器，或者跳到了网站B，那么此时页面A的逃离率为100%。\">"
				+ formatData.getTitle()

				+ " </div></td>"

				+ "<td id=\"header_r\"></td></tr>"
				+ "\t</table>"
				+ "\t</div>\t<div id=\"tp_div\">&nbsp;</div>    <div class=\"nomalwindow_td\">        <div class=\"font_white con_div_header\" >任务"
				+ escapeHtml(String.valueOf(formatData.getXKey()))
				+ "的基本信息</div><div class=\"con_div_body\" id=\"con_div_body1\">";
		return result;
	}
}
