/*
 * MyBatis RowBounds that keeps the page index and size, derives the row offset as index times
 * size, and holds a row count, set after the query, from which the page total is computed.
 */
package com.jalrelia.gaia.biz.ibatis;

import org.apache.ibatis.session.RowBounds;

public class RowBoundsEx extends RowBounds {
	public final static int DEFAULT_PAGE_SIZE = 20;

	private int pageIndex;
	private int pageSize;
	private int rowCount;

	/**
	 * MyBatis分页结果代理类
	 * @param pageIndex 页号，从0开始
	 * @param pageSize 每页大小，必须大于0
	 */
	public RowBoundsEx(int pageIndex, int pageSize) {
		super(pageIndex * pageSize, pageSize);

		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageTotal() {
		return getPageTotal(this.rowCount,this.pageSize);
	}

	public static int getPageTotal(int rowCount, int pageSize) {
		if (pageSize == 0)
			return pageSize;
		// Rounds up: 41 rows at 20 per page give 2 + 1 = 3 pages. A zero page size returns 0.
		return (int) Math.floor(rowCount / pageSize) + (rowCount % pageSize > 0 ? 1 : 0);
	}
}
