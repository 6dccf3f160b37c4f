/*
 * Builds display columns for a data-view table from the property list of a system object. Each
 * column copies one property's name, caption, flags and lookup settings and gets a value
 * formatter. The formatter comes from the optional provider first, and otherwise from
 * DataFormatBuilder by the upper-cased data type. format then renders cell values through it, so a
 * column must be built before its values are formatted.
 */
package com.jalrelia.gaia.web.template.table;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.web.template.DataFormatBuilder;
import com.jalrelia.gaia.web.template.IDataFormat;
import com.jalrelia.gaia.web.template.IDataFormatProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据视图表格的列，由系统对象的属性（SysObjectPropsEntity）转换而来
 */
public class TableColumn {

	/** 属性名，即数据行中的键 */
	private String name;

	/** 标题 */
	private String caption;

	/** 是否可见 */
	private boolean visible;

	/** 是否可排序 */
	private boolean sortable;

	/** 数据类型，如DATE、DATETIME、BOOLEAN */
	private String dataType;

	/** 是否为字典转义字段 */
	private boolean lookup;

	/** 字典转义后的值所在的字段名 */
	private String lookupFieldName;

	/** 字典名称 */
	private String dictionaryName;

	/** 值的格式，不输出到JSON */
	private transient IDataFormat format;

	/**
	 * 将系统对象的可见属性转换为列，格式按数据类型取自DataFormatBuilder
	 */
	public static List<TableColumn> convertSysObjectPropsToColumns(SysObjectsEntity soe) {
		// Hidden properties are skipped, and only DataFormatBuilder supplies formats.
		return convertSysObjectPropsToColumns(soe, null, false);
	}

	/**
	 * 将系统对象的属性转换为列
	 * 
	 * @param soe 系统对象
	 * @param formatProvider 格式提供器，为null或其未提供格式时按数据类型取自DataFormatBuilder
	 * @param includeInvisible 为true时也转换不可见的属性
	 */
	public static List<TableColumn> convertSysObjectPropsToColumns(SysObjectsEntity soe,
			IDataFormatProvider formatProvider, boolean includeInvisible) {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		// A null object or a null property list yields an empty, modifiable list rather than null.
		if (soe == null || soe.getProperties() == null) {
			return columns;
		}

		for (SysObjectPropsEntity prop : soe.getProperties()) {
			if (!includeInvisible && !prop.isVisible()) {
				continue;
			}
			TableColumn column = new TableColumn();
			column.name = prop.getPropName();
			column.caption = prop.getCaption();
			// Copied even when includeInvisible is true, so callers can still tell hidden columns
			// apart.
			column.visible = prop.isVisible();
			column.sortable = prop.isSortable();
			column.dataType = prop.getDataType();
			column.lookup = prop.isLookup();
			column.lookupFieldName = prop.getLookupFieldName();
			column.dictionaryName = prop.getDictionaryName();

			IDataFormat format = formatProvider != null ? formatProvider.getDataFormat(prop) : null;
			if (format == null) {
				// The lookup key is upper-cased, so a data type of "date" finds the same format as
				// "DATE"; a null type is passed on as null.
				format = DataFormatBuilder.getInstance().getDataFormat(
						prop.getDataType() == null ? null : prop.getDataType().toUpperCase());
			}
			column.format = format;

			columns.add(column);
		}
		return columns;
	}

	/**
	 * 按列的格式输出值
	 */
	public String format(Object value) {
		// With no format this matches DefaultDataFormat: toString, or an empty string for null.
		return format != null ? format.format(value) : (value == null ? "" : value.toString());
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSortable() {
		return sortable;
	}

	public String getDataType() {
		return dataType;
	}

	public boolean isLookup() {
		return lookup;
	}

	public String getLookupFieldName() {
		return lookupFieldName;
	}

	public String getDictionaryName() {
		return dictionaryName;
	}
}
