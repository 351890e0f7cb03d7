/*
 * Edits a class's mapping XML as plain text. It finds the mapping file on the classpath under the
 * map directory and reads it as UTF-8. It then locates the customProperties dynamic-component with
 * a regex and rewrites the whole file. Both public operations throw IdMException when the file or
 * the block is missing or when reading or writing fails.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 维护映射文件(/hb3Map/类名.hbm.xml)中的自定义属性, 即 dynamic-component customProperties 中的属性定义.
 */
public class Hb3CustomFieldUtil {

	private static final Logger LOG = Logger.getLogger(Hb3CustomFieldUtil.class);

	/**
	 * Group 1 is the block body without the whitespace before the closing tag. DOTALL lets it span
	 * lines, and the reluctant quantifier stops at the first closing tag.
	 */
	private static final Pattern CUSTOM_PROPERTIES = Pattern.compile(
			"<dynamic-component name=\"customProperties\">(.*?)\\s*</dynamic-component>", Pattern.DOTALL);

	/** 清空类映射文件中的全部自定义属性 */
	public static void cleanClassMapping(String className) throws IdMException {
		File file = getMappingFile(className);
		String xml = read(file);
		Matcher m = findCustomProperties(xml, file);
		// The file is rewritten only when the body is non-empty. Cutting out group 1 keeps the
		// trailing whitespace and both tags, so an emptied block still matches for later adds.
		if (m.end(1) > m.start(1)) {
			write(file, xml.substring(0, m.start(1)) + xml.substring(m.end(1)));
			LOG.info("custom properties cleaned in " + file);
		}
	}

	/** 在类映射文件的自定义属性中加入一个属性定义; 已有同名属性时不变. 返回该映射文件 */
	public static File addProperty(String className, String propertyName, String hbmDefinition) throws IdMException {
		File file = getMappingFile(className);
		String xml = read(file);
		Matcher m = findCustomProperties(xml, file);
		// The duplicate check is a substring search for name="x" inside the block, so any element
		// in the block carrying that name attribute counts as present.
		if (m.group(1).indexOf("name=\"" + propertyName + "\"") < 0) {
			// The new definition goes after the last existing one, before the trailing whitespace,
			// on its own line indented by three tabs.
			write(file, xml.substring(0, m.end(1)) + "\n\t\t\t" + hbmDefinition + xml.substring(m.end(1)));
		}
		return file;
	}

	private static Matcher findCustomProperties(String xml, File file) throws IdMException {
		Matcher m = CUSTOM_PROPERTIES.matcher(xml);
		if (!m.find()) {
			throw new IdMException("no customProperties in " + file);
		}
		return m;
	}

	private static File getMappingFile(String className) throws IdMException {
		// ResourceUtil returning null for the path is turned into an IdMException that names the
		// class and the map directory.
		String path = ResourceUtil.getFullPath(Hb3CustomFieldUtil.class, IDBAccessor.MAP_DIR + "/" + className + ".hbm.xml");
		if (path == null) {
			throw new IdMException("cannot find the mapping file of " + className + " in " + IDBAccessor.MAP_DIR);
		}
		return new File(path);
	}

	private static String read(File file) throws IdMException {
		try {
			return FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			throw new IdMException("fail to read " + file, e);
		}
	}

	private static void write(File file, String xml) throws IdMException {
		try {
			FileUtils.writeStringToFile(file, xml, "UTF-8");
		} catch (IOException e) {
			throw new IdMException("fail to write " + file, e);
		}
	}
}
