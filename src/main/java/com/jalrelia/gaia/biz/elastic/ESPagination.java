/*
 * Holds the paging state of an Elasticsearch query result: the total row count plus the page
 * offset and limit, through plain setters that do no checks.
 */
package com.jalrelia.gaia.biz.elastic;

/**
 *
 * 说明：
 * 	ES查询结果的分页信息
 */

public class ESPagination {

	/** 总行数 */
	private int count;

	private int offset;

	private int limit;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
