/*
 * Plain bean that carries paging state between client and server: index and size describe the
 * request, and total and count are filled from a RowBoundsEx by RequestUtil.getPagination.
 */
package com.jalrelia.gaia.web.util;

/**
 * 分页信息：页号（从0开始）、每页大小、总页数、总行数。
 * 客户端以JSON提交（如{"index":0,"size":20}），服务端以JSON回复。
 */
public class Pagination {

	/** 页号，从0开始 */
	private int index;

	/** 每页大小 */
	private int size;

	/** 总页数 */
	private int total;

	/** 总行数 */
	private int count;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
