/*
 * Edits a properties file in memory and writes it back in saveModifies. Existing lines are read
 * once. modifyProperty rewrites the first line with a matching key, or queues a new line that is
 * appended after the existing ones in queue order. Reading and writing use ISO-8859-1, and values
 * are escaped so they survive that encoding.
 */
package com.calbedor.idm.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 修改properties配置文件: 保留原有的注释和行顺序, 只改动指定的属性行, 新属性追加在文件末尾.
 * 所有修改在 saveModifies() 时才写回文件.
 */
public class ConfigFileModifier {
	private static final String ENCODING = "ISO-8859-1";

	private final File file;
	/** 文件中原有的行 */
	private final List<String> lines;
	/** 待追加的新属性行, key -> 行 */
	private final Map<String, String> newLines = new LinkedHashMap<String, String>();

	public ConfigFileModifier(URL url) throws IOException {
		// The URL's file part is percent-decoded, so "%20" in the path becomes a space.
		this(new File(URLDecoder.decode(url.getFile(), "UTF-8")));
	}

	public ConfigFileModifier(File file) throws IOException {
		this.file = file;
		// A missing file starts with no lines and is created when saved.
		this.lines = file.isFile() ? FileUtils.readLines(file, ENCODING) : new ArrayList<String>();
	}

	/**
	 * 修改属性值; 文件中没有该属性时作为新行追加
	 */
	public void modifyProperty(String key, String value) {
		String line = key + "=" + escape(value);
		for (int i = 0; i < lines.size(); i++) {
			// Only the first matching line is replaced; later lines with the same key keep their
			// old values.
			if (key.equals(keyOf(lines.get(i)))) {
				lines.set(i, line);
				return;
			}
		}
		// Queuing the same key again replaces its pending line but keeps its first position in the
		// LinkedHashMap.
		newLines.put(key, line);
	}

	public void modifyProperties(Map props) {
		if (props == null)
			return;
		for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			modifyProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
	}

	/**
	 * 取消待追加的新属性行
	 */
	public void remPropertyAsNewLine(String key) {
		newLines.remove(key);
	}

	/**
	 * 删除文件中该属性所在的行
	 */
	public void removeProperty(String key) {
		// Removes every line with the key, unlike modifyProperty, and leaves queued new lines
		// alone.
		for (Iterator<String> iter = lines.iterator(); iter.hasNext();) {
			if (key.equals(keyOf(iter.next())))
				iter.remove();
		}
	}

	public void saveModifies() throws IOException {
		List<String> all = new ArrayList<String>(lines);
		all.addAll(newLines.values());
		FileUtils.writeLines(file, ENCODING, all);
	}

	private static String keyOf(String line) {
		String s = line.trim();
		if (s.length() == 0 || s.charAt(0) == '#' || s.charAt(0) == '!')
			return null;
		int end = 0;
		// The key ends at the first '=', ':', space or tab; e.g. "  a.b : c" yields "a.b".
		while (end < s.length() && "=: \t".indexOf(s.charAt(end)) < 0)
			end++;
		return s.substring(0, end);
	}

	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\')
				sb.append("\\\\");
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
