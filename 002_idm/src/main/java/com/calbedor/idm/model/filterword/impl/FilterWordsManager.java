/*
 * Finds the first stored filter word that occurs as a substring of the input. Each call loads
 * every FilterWord row and scans them in list order.
 */
package com.calbedor.idm.model.filterword.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.FilterWord;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.filterword.IFilterWordsManager;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

/**
 * 基于数据库中过滤词(FilterWord)的过滤词库管理.
 */
public class FilterWordsManager implements IFilterWordsManager {

	private IDBAccessor dbAccessor;

	public FilterWordsManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public FilterWord findFilterWordInStr(String inputString) throws IdMException {
		// Empty input returns null without reading the database.
		if (StringHelper.isEmpty(inputString)) {
			return null;
		}
		List<FilterWord> words = dbAccessor.list(FilterWord.class);
		for (FilterWord word : words) {
			// Empty words are skipped, since an empty string is contained in every input.
			if (StringHelper.isNotEmpty(word.getWord()) && inputString.contains(word.getWord())) {
				return word;
			}
		}
		return null;
	}
}
