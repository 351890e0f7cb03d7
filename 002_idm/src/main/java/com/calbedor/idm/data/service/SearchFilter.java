/*
 * Collects query criteria for a caller that builds the query: AND-joined conditions stored as
 * four-slot arrays, ordering entries, paging start and size, a distinct field, and a subquery
 * target when made by newSubSearchFilter. Conditions are read back by byte index through
 * getTotalConditions and the per-slot getters, and getOrderBy joins the orderings into text for an
 * order by clause. toString renders all of it for logging.
 */
package com.calbedor.idm.data.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询条件: 以"与"连接的条件(属性名, 关系运算符, 值)、分页位置、排序和去重字段.
 * 运算符有 =, !=, <>, >, >=, <, <=, like, preLike, sufLike, in, between 等;
 * maxResults/fetchSize 为 -1 表示未设置.
 */
public class SearchFilter {

	/**
	 * Excludes between, preLike and sufLike, which the class comment lists, so isValidOp returns
	 * false for them and they need their own handling when the query is built.
	 */
	private static final List<String> VALID_OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like", "in");

	/**
	 * Each entry is {propertyName, op, value, high}; high stays null except for between
	 * conditions, which getBetweenValue2 and toString rely on.
	 */
	private List<Object[]> conditions = new ArrayList<Object[]>();

	private List<OrderBy> orderBys = new ArrayList<OrderBy>();

	private int startPos = 0;

	/**
	 * Together with fetchSize, -1 marks the value as not set; newSearchFilter sets it directly
	 * from its argument without checking.
	 */
	private int maxResults = -1;

	private int fetchSize = -1;

	private String distinctField;

	/** 子查询: 查询的对象类型和取出的属性 */
	private Class subEntityClass;

	private String subSelectField;

	/**
	 * 可直接用于HQL语句"属性 运算符 :参数"的运算符
	 */
	public static boolean isValidOp(String op) {
		return VALID_OPS.contains(op);
	}

	public static SearchFilter newSearchFilter(int startPos, int maxResults) {
		SearchFilter sf = new SearchFilter();
		sf.setStartPos(startPos);
		sf.setMaxResults(maxResults);
		return sf;
	}

	/**
	 * 子查询条件, 作为 in 条件的值: 取出符合条件的 cls 对象的 selectField 属性
	 */
	public static SearchFilter newSubSearchFilter(Class cls, String selectField) {
		SearchFilter sf = new SearchFilter();
		sf.subEntityClass = cls;
		sf.subSelectField = selectField;
		return sf;
	}

	public void addCondition(String op, String propertyName, Object value) {
		// Appends without checking op or deduplicating, so the same property may appear in several
		// conditions, all joined by AND.
		conditions.add(new Object[] { propertyName, op, value, null });
	}

	public void addEqCondition(String propertyName, Object value) {
		addCondition("=", propertyName, value);
	}

	public void addBetweenCondition(String propertyName, Object low, Object high) {
		// Stores both bounds; the low bound is read by getValue and the high one by
		// getBetweenValue2 at the same index.
		conditions.add(new Object[] { propertyName, "between", low, high });
	}

	/**
	 * Cast to byte to match the byte index that getPropertyName, getRelationOp, getValue and
	 * getBetweenValue2 take.
	 */
	public byte getTotalConditions() {
		return (byte) conditions.size();
	}

	public String getPropertyName(byte i) {
		return (String) conditions.get(i)[0];
	}

	public String getRelationOp(byte i) {
		return (String) conditions.get(i)[1];
	}

	public Object getValue(byte i) {
		return conditions.get(i)[2];
	}

	/**
	 * between 条件的上限
	 */
	public Object getBetweenValue2(byte i) {
		return conditions.get(i)[3];
	}

	public void addOrderBy(String property, String order) {
		orderBys.add(new OrderBy(property, order));
	}

	public void addAscOrder(String property) {
		addOrderBy(property, "asc");
	}

	public void addDescOrder(String property) {
		addOrderBy(property, "desc");
	}

	public List<OrderBy> getOrderBys() {
		return orderBys;
	}

	/**
	 * 可拼在"order by"之后的排序串, 如 "name asc, id desc"; 未设排序时为null
	 */
	public String getOrderBy() {
		// Returns null rather than an empty string when no ordering was added, so callers can skip
		// the order by clause entirely.
		if (orderBys.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (OrderBy orderBy : orderBys) {
			// The length check puts ", " only between entries, never before the first, and entries
			// keep their insertion order.
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(orderBy.toSQL());
		}
		return sb.toString();
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public String getDistinctField() {
		return distinctField;
	}

	public void setDistinctField(String distinctField) {
		this.distinctField = distinctField;
	}

	/**
	 * True only for a non-null, non-empty field name; an empty string counts as no distinct field.
	 */
	public boolean isDisdinct() {
		return distinctField != null && distinctField.length() > 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("SearchFilter[");
		// The subquery part appears only for filters built with newSubSearchFilter, since only
		// that factory sets subEntityClass.
		if (subEntityClass != null)
			sb.append("select ").append(subSelectField).append(" from ").append(subEntityClass.getName()).append(' ');
		for (Object[] c : conditions) {
			sb.append(c[0]).append(' ').append(c[1]).append(' ');
			// Array values such as those for in are printed element by element; a non-null fourth
			// slot marks a between condition and prints as "low and high".
			sb.append(c[2] instanceof Object[] ? Arrays.toString((Object[]) c[2]) : c[2]);
			sb.append(c[3] == null ? "; " : " and " + c[3] + "; ");
		}
		return sb.append("start=").append(startPos).append(", max=").append(maxResults).append(", order=")
				.append(getOrderBy()).append(']').toString();
	}
}
