/*
 * Holds one page of query results along with its page index, page size and total record count, and
 * derives page totals from them. There are no setters. A null item list is replaced by the shared
 * empty list, so the size-based methods never fail.
 */
package com.calbedor.idm.data.access;

import java.util.Collections;
import java.util.List;

/**
 * 分页数据集: 当前页(从0起)、每页数量、记录总数和本页的记录
 */
public class PagedList {

	private int currPage;

	private int pageSize;

	private int itemTotal;

	private List items;

	public PagedList(int currPage, int pageSize, int itemTotal, List items) {
		this.currPage = currPage;
		this.pageSize = pageSize;
		this.itemTotal = itemTotal;
		this.items = (items == null) ? Collections.EMPTY_LIST : items;
	}

	public int getCurrPage() {
		return currPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getItemTotal() {
		return itemTotal;
	}

	public List getItems() {
		return items;
	}

	/**
	 * 总页数; 每页数量不为正时所有记录算作一页
	 */
	public int getPageTotal() {
		// With no records there are zero pages, whatever the page size.
		if (itemTotal <= 0)
			return 0;
		if (pageSize <= 0)
			return 1;
		// Ceiling division: 25 records at 10 per page gives (25 + 9) / 10 = 3.
		return (itemTotal + pageSize - 1) / pageSize;
	}

	public int getThisPageTotal() {
		return items.size();
	}

	public String toString() {
		return "PagedList[currPage=" + currPage + ", pageSize=" + pageSize + ", itemTotal=" + itemTotal
				+ ", thisPage=" + items.size() + "]";
	}
}
