/*
 * Holds the shared constants for filter words: a type label, three highlight colour names, the
 * span markup that wraps a matched word, a cap on cached words per type, and defaults for
 * importing word lists from text files.
 */
package com.calbedor.idm.model.filterword;

public class FilterWordConst {
	//支持替换名称
	public static final String	WORDTYPE_NAME = "名称";
	//支持替换颜色常量(红色)
	public static final String 	WORDCOLOR_RED ="red";
	//支持替换颜色常量(橙色)
	public static final String 	WORDCOLOR_ORANGE ="orange";
	//支持替换颜色常量(绿色)
	public static final String 	WORDCOLOR_GREEN ="green";
	//过滤词以及数据的特殊分割字符标识:High Light
	public static final String 	WORDPREFIX = "<span style=\"background-color:";
	/**
	 * Closes the span element that WORDPREFIX opens, so highlighted text sits between the two.
	 */
	public static final String 	WORDSUFFIX = "</span>";
	//每种类型最大过滤词数量
	public static final int		WORDCACHE_MAXSIZE_PER_TYPE = 30000;
	//导入文件类型
	public static final String	WORD_IMPORTFILE_TYPE_DEFAULT = ".txt";
	//导入文件默认字符集
	public static final String	WORD_IMPORTFILE_CHARSET_DEFAULT = "";
	//最大导入文件大小[默认为512K，单位字节]
	public static final int		WORD_IMPORTFILE_MAXSIZE_DEFAULT = 1024 * 512;
	//过滤词存储最大数量[默认最大存储4K条]
	public static final int		WORD_IMPORTFILE_THRESHOLD_DEFAULT = 1024 * 4;
}
