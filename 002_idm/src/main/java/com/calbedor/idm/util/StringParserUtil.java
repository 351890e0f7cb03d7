/*
 * Converts between a Map and a string of key:value entries separated by tabs. Parsing splits each
 * entry at its first colon, so "a:1\tb:x:y" gives {a=1, b=x:y}. Entries without a colon are
 * dropped, and StringTokenizer skips empty entries between consecutive tabs. A repeated key keeps
 * its last value.
 */
package com.calbedor.idm.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * key:value\tkey:value 形式的字符串和Map的转换
 *
 */
public class StringParserUtil {
	public static final String KEYVALUE_SPLITTER = ":";
	public static final String PROPERTY_SPLITTER = "\t";
	
    /**
     * 将字符串 String 转换为 Map
     *
     * @param properties String 字符串
     * @return Map
     */
    public static Map String2Map(String properties) {
        // A Hashtable is used, so the returned map rejects null keys or values if a caller later
        // puts them.
        Map outProperties = new Hashtable();
        StringTokenizer tokenizerOuter = new StringTokenizer(properties, PROPERTY_SPLITTER);
        while (tokenizerOuter.hasMoreTokens()) {
            String currProperty = tokenizerOuter.nextToken();
            int index = currProperty.indexOf(KEYVALUE_SPLITTER);
            if(index != -1){
	            //通过第一个KEYVALUE_SPLITTER进行键值分割
            	String value = currProperty.substring(index + 1, currProperty.length());
	            outProperties.put(currProperty.substring(0, index), value);
            }
        }
        return outProperties;
    }

    /**
     * 将 Map 转换为 String
     *
     * @param inProperties Map
     * @return String
     */
    public static String Map2String(Map inProperties) {
        StringBuffer propertiesBuffer = new StringBuffer();
        for (Iterator i = inProperties.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            // Keys must be Strings or the cast throws; a null value throws here when toString is
            // called on it.
            String value = inProperties.get(key).toString();
            // Every entry, including the last, ends with a tab, so {a=1} gives "a:1\t" and an
            // empty map gives "". Entry order follows the map's key iteration.
            propertiesBuffer.append(key).append(KEYVALUE_SPLITTER).append(value).append(PROPERTY_SPLITTER);
        }
        return propertiesBuffer.toString();
    }
}
