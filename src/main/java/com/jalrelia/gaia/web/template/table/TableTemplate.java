/*
 * Plain mutable model for one data-view table, given to templates as table. It holds the columns
 * that decide which row keys are shown and how, the rows themselves, heading text, paging state
 * and output options. Nothing is validated or defaulted, so every field stays null or false until
 * its setter fills it.
 */
package com.jalrelia.gaia.web.template.table;

import com.jalrelia.gaia.web.util.Pagination;

import java.util.List;

/**
 * 数据视图的表格模型，在模板中名为table：列、数据行、标题及分页
 */
public class TableTemplate {

	/** 列 */
	private List<TableColumn> columns;

	/** 标题 */
	private String title;

	/** 副标题 */
	private String subTitle;

	/** 分页信息 */
	private Pagination pagination;

	/** 数据行 */
	private List<?> rows;

	/** 是否允许导出 */
	private boolean exportEnable;

	/** 行模板的名称，为空时使用默认的行输出 */
	private String rowTemplate;

	public List<TableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TableColumn> columns) {
		this.columns = columns;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public List<?> getRows() {
		return rows;
	}

	/**
	 * The list is stored by reference, not copied.
	 */
	public void setRows(List<?> rows) {
		this.rows = rows;
	}

	public boolean isExportEnable() {
		return exportEnable;
	}

	public void setExportEnable(boolean exportEnable) {
		this.exportEnable = exportEnable;
	}

	public String getRowTemplate() {
		return rowTemplate;
	}

	public void setRowTemplate(String rowTemplate) {
		this.rowTemplate = rowTemplate;
	}
}
