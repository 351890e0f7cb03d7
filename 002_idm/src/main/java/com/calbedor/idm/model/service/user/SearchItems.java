/*
 * Ordered list of search conditions, filled either by parsing a filter string or by adding items
 * directly. UserSearchService reads it to build its HQL.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组查询条件.
 */
public class SearchItems {

	private final List<SearchItem> items = new ArrayList<SearchItem>();

	/**
	 * 解析"名称:方式:查询内容"形式、以;分隔的条件, 如userName:like:abc;email:=:a@b.c.
	 * 方式为like、=或in, 其它方式的条件被忽略; 内容N/A表示空格; actived为0时转为suspend, 否则转为start.
	 */
	public static SearchItems buildSearchItems(String searchFilter) {
		SearchItems sts = new SearchItems();
		if (StringHelper.isEmpty(searchFilter)) {
			return sts;
		}
		for (String condition : searchFilter.split(";")) {
			// Conditions with fewer than three parts are skipped; extra parts are ignored, so
			// "email:=:a:b" keeps the value "a".
			String[] parts = condition.split(":");
			if (parts.length < 3) {
				continue;
			}
			String key = parts[0];
			String op = parts[1];
			String value = "N/A".equals(parts[2]) ? " " : parts[2];
			if ("actived".equals(key)) {
				// Example: "actived:=:0" becomes the item named "suspend"; any other value, such
				// as "1", becomes "start". The value is kept as it is.
				key = "0".equals(value) ? "suspend" : "start";
			}
			if ("like".equals(op) || "=".equals(op) || "in".equals(op)) {
				sts.addSearchItem(new SearchItem(key, value, op));
			}
		}
		return sts;
	}

	public void addSearchItem(SearchItem item) {
		items.add(item);
	}

	public List<SearchItem> getItems() {
		return items;
	}

	/** 名为name的第一个条件的值, 没有时为defaultValue */
	public String getSearchItemValue(String name, String defaultValue) {
		for (SearchItem item : items) {
			// Returns the first match in insertion order; names are compared exactly.
			if (item.getName().equals(name)) {
				return item.getValue();
			}
		}
		return defaultValue;
	}

	public String toString() {
		return items.toString();
	}
}
