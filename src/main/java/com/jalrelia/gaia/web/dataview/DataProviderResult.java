/*
 * Holds what a data-provider query returns: the page of rows, the paging bounds used for it,
 * per-field summary values and an untyped tag for callers.
 */
package com.jalrelia.gaia.web.dataview;

import com.google.common.collect.Maps;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;

import java.util.List;
import java.util.Map;

/**
 * 数据提供接口，返回的查询结果对象
 */
public class DataProviderResult {

	private List<?> rows = null;
	private RowBoundsEx rowBounds = null;
	/**
	 * Starts as an empty map, so summaries can be added with no setup; adding a value under a
	 * field name that is already present replaces the earlier value.
	 */
	private Map<String, Object> summaries = Maps.newHashMap();
	
	private Object tag;
	
	public void setRows(List<?> rows) {
		this.rows = rows;
	}
	public List<?> getRows() {
		return this.rows;
	}

	public RowBoundsEx getRowBounds() {
		return rowBounds;
	}
	public void setRowBounds(RowBoundsEx rowBounds) {
		this.rowBounds = rowBounds;
	}
	
	public void addSummary(String fieldName, Object summary) {
		this.summaries.put(fieldName, summary);
	}
	public Map<String, Object> getSummaries() {
		return this.summaries;
	}
	
	public boolean rowIsArray() {
		return this.rows instanceof List || this.rows.getClass().isArray();
	}

	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
}
