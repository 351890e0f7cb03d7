/*
 * Loads java.util.Properties from classpath resources or files and reads typed values from them.
 * The assert* loaders throw NoSuchFileException when the source cannot be opened and
 * FileReadException when parsing fails. Both paths funnel into load, which closes the stream. The
 * load* variants catch those exceptions and return an empty Properties instead. The getters leave
 * parsing and defaults to StringHelper.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.FileReadException;
import com.calbedor.idm.exception.NoSuchFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Properties的加载与读取
 */
public class PropertyUtil {

	private static final Logger LOG = Logger.getLogger(PropertyUtil.class);

	public static Properties assertAndLoadFromResource(String resource) throws NoSuchFileException, FileReadException {
		// Resolves the resource against PropertyUtil's own class, so a name without a leading
		// slash is looked up in this package.
		return assertAndLoadFromResource(PropertyUtil.class, resource);
	}

	/** 资源不存在时抛NoSuchFileException, 读取失败时抛FileReadException */
	public static Properties assertAndLoadFromResource(Class clazz, String resource) throws NoSuchFileException, FileReadException {
		InputStream in = clazz.getResourceAsStream(resource);
		if (in == null) {
			throw new NoSuchFileException("resource not found: " + resource);
		}
		return load(in, resource);
	}

	public static Properties assertAndLoadProperties(File file) throws NoSuchFileException, FileReadException {
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			// FileNotFoundException is an IOException, so a missing or unopenable file ends up
			// here.
			throw new NoSuchFileException("file not found: " + file);
		}
		return load(in, file.getPath());
	}

	/**
	 * Takes ownership of the stream and closes it in every case. A close failure is only logged,
	 * so it cannot hide the result or the read error.
	 */
	private static Properties load(InputStream in, String name) throws FileReadException {
		Properties props = new Properties();
		try {
			props.load(in);
			return props;
		} catch (IOException e) {
			throw new FileReadException("fail to read " + name, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOG.warn("fail to close " + name + ": " + e);
			}
		}
	}

	/** 失败时返回空的Properties */
	public static Properties loadFromResource(Class clazz, String resource) {
		try {
			return assertAndLoadFromResource(clazz, resource);
		} catch (Exception e) {
			LOG.warn("fail to load properties from resource " + resource + ": " + e);
			return new Properties();
		}
	}

	/** 失败时返回空的Properties */
	public static Properties loadProperties(File file) {
		try {
			return assertAndLoadProperties(file);
		} catch (Exception e) {
			LOG.warn("fail to load properties from file " + file + ": " + e);
			return new Properties();
		}
	}

	public static Properties loadProperties(String filePath) {
		return loadProperties(new File(filePath));
	}

	/** 值去掉两端空白, 为空时返回默认值 */
	public static String getTrimString(Properties props, String key, String defValue) {
		// Blank values count as empty: a value of "  " yields defValue, not an empty string. A
		// present value is returned trimmed.
		return StringHelper.avoidEmpty(StringHelper.trim(props.getProperty(key)), defValue);
	}

	public static int getPropertyAsInt(Properties props, String key, int defValue) {
		// The value is trimmed before parsing; a missing or non-numeric value gives defValue.
		return StringHelper.parseInt(props.getProperty(key), defValue);
	}

	public static boolean getPropertyAsBool(Properties props, String key, boolean defValue) {
		String value = props == null ? null : props.getProperty(key);
		// Only an empty value falls back to defValue. Any other text goes to
		// StringHelper.parseBoolean, so "no" or "abc" give false even when defValue is true.
		return StringHelper.isEmpty(value) ? defValue : StringHelper.parseBoolean(value);
	}

	public static String[] getPropertyAsStrAry(Properties props, String key, String separator) {
		return StringHelper.splitAndTrim(props.getProperty(key), separator);
	}

	public static String getPropertyAsGBK(Properties props, String key, String defValue) {
		String value = getPropertyByEncoding(props, key, "GBK");
		return value == null ? defValue : value;
	}

	/** Properties按ISO-8859-1读入, 这里按指定编码重新解释; 已含非ISO-8859-1字符的值原样返回 */
	public static String getPropertyByEncoding(Properties props, String key, String encoding) {
		String value = props.getProperty(key);
		if (value == null) {
			return null;
		}
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) > 0xFF) {
				return value;
			}
		}
		try {
			// Recovers the raw bytes. A GBK character stored in the file as two bytes was read as
			// two Latin-1 characters, and decoding those two bytes with the given encoding
			// restores it.
			return new String(value.getBytes("ISO-8859-1"), encoding);
		} catch (IOException e) {
			LOG.error("unsupported encoding: " + encoding, e);
			return value;
		}
	}

	/** 键以prefix开头的配置项(保留完整的键) */
	public static Properties getSubProperties(Properties props, String prefix) {
		Properties result = new Properties();
		for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			// Keys held only in the default Properties are not in keySet and are never copied. A
			// value that is not a String makes getProperty return null, and that entry is skipped.
			String key = String.valueOf(it.next());
			String value = props.getProperty(key);
			if (key.startsWith(prefix) && value != null) {
				result.setProperty(key, value);
			}
		}
		return result;
	}

	/** 键以prefix开头的配置项, 按键排序, 每项一行 */
	public static String toString(Properties props, String prefix) {
		StringBuilder sb = new StringBuilder();
		// The TreeSet sorts the keys so the output order is stable, for example "a.x=1" before
		// "a.y=2".
		for (Iterator it = new TreeSet(getSubProperties(props, prefix).keySet()).iterator(); it.hasNext();) {
			String key = (String) it.next();
			sb.append(key).append('=').append(props.getProperty(key)).append('\n');
		}
		return sb.toString();
	}
}
