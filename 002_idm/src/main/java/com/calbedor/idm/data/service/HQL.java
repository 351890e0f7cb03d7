/*
 * Builds an HQL string and its named-parameter map side by side, so placeholders in the text and
 * entries in the map stay in step as pieces are appended. putAndAppend makes each placeholder
 * unique by suffixing the current parameter count, and append(HQL) merges another builder,
 * renaming any of its keys that clash with this one's. toCountHQL derives a count query from the
 * built text.
 */
package com.calbedor.idm.data.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 带命名参数的HQL语句: putAndAppend 在语句中写入参数占位符并记下参数值,
 * 同名参数多次出现时各自得到不同的占位符
 */
public class HQL {

	/** 计数语句要去掉的"order by"子句的开头 */
	public static final Pattern ORDER_BY = Pattern.compile("\\sorder\\s+by\\s", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches a placeholder such as :groupName0; used only to rewrite the merged builder's text to
	 * its renamed keys.
	 */
	private static final Pattern PARAMETER = Pattern.compile(":(\\w+)");

	private StringBuilder hql = new StringBuilder();

	private Map<String, Object> parameters = new HashMap<String, Object>();

	public HQL append(String str) {
		hql.append(str);
		return this;
	}

	/**
	 * 追加另一条HQL的语句及其参数
	 */
	public HQL append(HQL other) {
		String otherHql = other.hql.toString();
		Map<String, String> keys = new HashMap<String, String>();
		// Renaming trace: this map holds groupName0 and the other also has groupName0; base is
		// groupName, i starts at 1, groupName0 clashes so key becomes groupName1, which is free,
		// so the loop stops and the other's text is rewritten to :groupName1.
		for (Map.Entry<String, Object> e : new HashMap<String, Object>(other.parameters).entrySet()) {
			String key = e.getKey();
			String base = key.replaceAll("\\d+$", "");
			for (int i = parameters.size(); parameters.containsKey(key); i++) {
				key = base + i;
			}
			keys.put(e.getKey(), key);
			parameters.put(key, e.getValue());
		}
		Matcher m = PARAMETER.matcher(otherHql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = keys.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(key == null ? m.group() : ":" + key));
		}
		m.appendTail(sb);
		hql.append(sb);
		return this;
	}

	/**
	 * 追加一个参数占位符, 如 putAndAppend("groupName", "g1") 追加 ":groupName0"
	 */
	public HQL putAndAppend(String name, Object value) {
		// Non-word characters become underscores so the key is a valid placeholder; e.g. name
		// "u.name" with two parameters already present gives key u_name2 and appends :u_name2.
		String key = name.replaceAll("\\W", "_") + parameters.size();
		parameters.put(key, value);
		hql.append(':').append(key);
		return this;
	}

	public boolean isEmpty() {
		return hql.toString().trim().length() == 0;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * 由查询语句得到计数语句: 从第一个"from "起, 去掉"order by"子句
	 */
	public String toCountHQL() {
		String str = hql.toString();
		String lower = str.toLowerCase();
		// If no "from " is found the whole text is kept from index 0; the order-by search starts
		// at that position. Example: "select u from User u where u.a = :a0 order by u.id" becomes
		// "select count(*) from User u where u.a = :a0".
		int from = Math.max(lower.indexOf("from "), 0);
		Matcher order = ORDER_BY.matcher(str);
		return "select count(*) " + str.substring(from, order.find(from) ? order.start() : str.length());
	}

	public String toString() {
		return hql.toString();
	}
}
