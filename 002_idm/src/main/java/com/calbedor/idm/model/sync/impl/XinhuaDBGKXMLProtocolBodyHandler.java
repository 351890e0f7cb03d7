/*
 * Builds a fixed-layout UTF-8 XML user message from a job's properties and reads the reply to it.
 * build maps the job operation to a short method code, looks up each field by property key,
 * escapes it and concatenates the elements in a fixed order. Missing properties are written as
 * empty elements, and semicolons in the IDSEXT_DBGK_ES value become commas. parse reports success
 * only when the reply carries no ErrorMessage text and its Error element reads false.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * 自定义的UTF8格式的同步消息体的处理类
 * </p>
 */
public class XinhuaDBGKXMLProtocolBodyHandler implements
		ISyncProtocolBodyHandler {

	private static final Logger logger = Logger
			.getLogger(XinhuaDBGKXMLProtocolBodyHandler.class);

	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		// map must not be null, since extractValue calls get on it directly.
		final Map map = job.getPropertiesMap();
		String plainPwd = extractValue(map, "plainUserPwd");
		if (StringHelper.isEmpty(plainPwd)) {
			plainPwd = "123456";
		}
		// Escaped once here, so the same text fills both password elements and matches the masking
		// pattern used when logging.
		plainPwd = escapeXml(plainPwd);
		String method = extractMethod(job.getOperation());
		String dbgk_es = extractValue(map, "IDSEXT_DBGK_ES");
		// Example: "a;b;c" becomes "a,b,c" before escaping.
		dbgk_es = StringHelper.replaceStr(dbgk_es, ";", ",");
		dbgk_es = escapeXml(dbgk_es);

		String returnStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		returnStr += "<UserInfo>";
		returnStr += "<Method>" + method + "</Method>";
		returnStr += "<ID>" + escapeXml(extractValue(map, "userName")) + "</ID>";
		returnStr += "<Password>" + plainPwd + "</Password>";
		returnStr += "<CPassword>" + plainPwd + "</CPassword>";

		returnStr += "<Name>" + escapeXml(extractValue(map, "firstName"))
				+ "</Name>";

		returnStr += "<Domain>" + escapeXml(extractValue(map, "groupName"))
				+ "</Domain>";
		returnStr += "<TEL>" + escapeXml(extractValue(map, "tel")) + "</TEL>";
		returnStr += "<PostCode>" + escapeXml(extractValue(map, "postCode"))
				+ "</PostCode>";
		returnStr += "<Mobile>" + escapeXml(extractValue(map, "mobile"))
				+ "</Mobile>";
		returnStr += "<Address>" + escapeXml(extractValue(map, "address"))
				+ "</Address>";
		returnStr += "<E-mail>" + escapeXml(extractValue(map, "email"))
				+ "</E-mail>";
		returnStr += "<UserType>"
				+ escapeXml(extractValue(map, "IDSEXT_DBGK_UType"))
				+ "</UserType>";
		returnStr += "<ES>" + dbgk_es + "</ES>";
		returnStr += "<DES>" + escapeXml(extractValue(map, "IDSEXT_DBGK_DES"))
				+ "</DES>";
		returnStr += "<AppId>"
				+ escapeXml(extractValue(map, "IDSEXT_DBGK_APPID"))
				+ "</AppId>";
		returnStr += "</UserInfo>";
		// mask the plain password before logging
		logger.debug(StringHelper.replaceStr(returnStr, "<Password>" + plainPwd
				+ "</Password><CPassword>" + plainPwd + "</CPassword>",
				"<Password>******</Password><CPassword>******</CPassword>"));
		return returnStr;
	}

	/**
	 * Replaces the five XML special characters with entities; for example a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. text must not be null.
	 */
	private String escapeXml(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A missing or null value becomes an empty string, so build writes every element even when its
	 * property is absent.
	 */
	private String extractValue(Map map, String key) {
		Object object = map.get(key);
		if (object != null) {
			return object.toString();
		}
		return "";
	}

	/**
	 * Tests case-insensitive substrings in a fixed order: insert gives app, then update,
	 * enableuser or disableuser give mod, then delete gives del; anything else, or an empty
	 * operation, gives app. Because insert is tested first, "insertOrUpdate" yields app, while
	 * "DeleteUser" yields del.
	 */
	private String extractMethod(String operation) {
		if (logger.isDebugEnabled()) {
			logger.debug("extractMethod while operation[" + operation + "].");
		}
		if (StringHelper.isEmpty(operation)) { // method 默认新增
			return "app";
		}

		if (operation.toLowerCase().contains("insert")) { // method 新增
			return "app";
		}

		if (operation.toLowerCase().contains("update")
				|| operation.toLowerCase().contains("enableuser")
				|| operation.toLowerCase().contains("disableuser")) { // method
																		// 更新
			return "mod";
		}

		if (operation.toLowerCase().contains("delete")) { // method 删除
			return "del";
		}
		return "app";
	}

	/**
	 * Reads the first ErrorMessage and Error contents and trims both. Example:
	 * <Error>false</Error> with no message returns "true"; <Error>true</Error><ErrorMessage>bad
	 * id</ErrorMessage> returns "bad id".
	 */
	@Override
	public String parse(Map responseHeaders, String responseBody) {
		String errorMsg = StringHelper.substringByFirstOccurance(
				responseBody, "<ErrorMessage>", "</ErrorMessage>");
		String result = StringHelper.substringByFirstOccurance(responseBody,
				"<Error>", "</Error>");
		result = StringHelper.trim(result);
		errorMsg = StringHelper.trim(errorMsg);
		if ((StringHelper.isEmpty(errorMsg)) && ("false".equals(result))) {
			return "true";
		}
		return errorMsg;
	}

}
