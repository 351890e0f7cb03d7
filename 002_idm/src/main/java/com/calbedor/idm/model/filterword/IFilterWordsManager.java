package com.calbedor.idm.model.filterword;

import com.calbedor.idm.data.bo.FilterWord;
import com.calbedor.idm.exception.IdMException;

/**
 * 过滤词库管理.
 */
public interface IFilterWordsManager {

	/** 在过滤词库中查找输入字符串所包含的过滤词, 没有时返回null */
	FilterWord findFilterWordInStr(String inputString) throws IdMException;
}
