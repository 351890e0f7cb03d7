/*
 * Holds one header list and rows kept in a TreeMap, so getIndexes returns indexes in ascending
 * order. Adding a row with an existing index replaces it, and missing rows or columns read as
 * empty strings.
 */
package com.calbedor.idm.model.statistic;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 统计结果表: 列为统计项, 行按索引(如日期yyyyMMdd)升序.
 */
public class ResultTable {

	private final List<String> headers;

	private final Map<Integer, String[]> rows = new TreeMap<Integer, String[]>();

	public ResultTable(List<String> headers) {
		// The list is kept as given, not copied.
		this.headers = headers;
	}

	public void addRow(int index, String[] values) {
		rows.put(index, values);
	}

	public List<String> getHeaders() {
		return headers;
	}

	public Integer[] getIndexes() {
		return rows.keySet().toArray(new Integer[rows.size()]);
	}

	public int getRowSize() {
		return rows.size();
	}

	/** 不存在的单元格返回空串 */
	public String getCellDisplayValue(Integer index, int column) {
		String[] row = rows.get(index);
		return row == null || column >= row.length ? "" : row[column];
	}
}
