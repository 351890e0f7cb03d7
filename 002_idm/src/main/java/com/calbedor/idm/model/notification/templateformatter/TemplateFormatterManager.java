/*
 * Returns a copy of a template whose title and content have had variables substituted by a regex
 * scan. Each variable is looked up in a map; for a dotted name, the part after the first dot is
 * read as a bean property path on the map value.
 */
package com.calbedor.idm.model.notification.templateformatter;

import com.calbedor.idm.data.bo.Template;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * 模板格式化: 把标题和内容中的变量${NAME}、${NAME.property}或$NAME换为事件变量的值; 没有的变量原样保留.
 */
public class TemplateFormatterManager {

	private static final Logger LOG = Logger.getLogger(TemplateFormatterManager.class);

	/**
	 * Group 1 captures the braced form, which may contain dots. Group 2 captures the bare form: a
	 * letter or underscore followed by word characters. So "$user.name" matches only "$user" and
	 * leaves ".name" as text.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}|\\$([A-Za-z_]\\w*)");

	/** 格式化不占用资源, 启停无需处理 */
	public void start() {
	}

	public void stop() {
	}

	/** 返回格式化后的模板副本, 原模板不变 */
	public Template format(Template template, Map<String, Object> variables) {
		Template formatted = new Template();
		formatted.setId(template.getId());
		formatted.setName(template.getName());
		formatted.setEventName(template.getEventName());
		formatted.setLanguage(template.getLanguage());
		formatted.setReceiverType(template.getReceiverType());
		formatted.setReceivers(template.getReceivers());
		formatted.setSenderName(template.getSenderName());
		formatted.setNoticeTitle(format(template.getNoticeTitle(), variables));
		formatted.setTemplateContent(format(template.getTemplateContent(), variables));
		return formatted;
	}

	private String format(String text, Map<String, Object> variables) {
		if (text == null) {
			return null;
		}
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			Object value = value(name, variables);
			// quoteReplacement keeps dollar signs or backslashes in the value, or in the kept
			// original text, from being read as group references. For example, ${amount} with the
			// value "$5" becomes "$5".
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private Object value(String name, Map<String, Object> variables) {
		int dot = name.indexOf('.');
		Object value = variables.get(dot < 0 ? name : name.substring(0, dot));
		if (value == null || dot < 0) {
			return value;
		}
		try {
			// For ${user.dept.name}, the map key is "user" and "dept.name" is read as a nested
			// property. Any failure in that lookup leaves the variable text unreplaced.
			return PropertyUtils.getProperty(value, name.substring(dot + 1));
		} catch (Exception e) {
			LOG.warn("fail to get [" + name + "]: " + e);
			return null;
		}
	}
}
