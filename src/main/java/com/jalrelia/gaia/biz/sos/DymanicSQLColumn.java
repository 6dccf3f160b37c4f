/*
 * Pairs a field name with either a parameter name or, when constant is true, text that goes into
 * the SQL as is. The three-argument constructor sets all fields at once. The no-argument
 * constructor leaves them null and false for setter use.
 */
package com.jalrelia.gaia.biz.sos;

/**
 *
 * 说明：
 * 	动态SQL的列定义（SystemDymanicSQLGenerator使用）
 */

public class DymanicSQLColumn {

	/** 字段名 */
	private String fieldName;

	/** 参数名；constant为true时为直接写入SQL的常量 */
	private String varName;

	/**
	 * Defaults to false, so a column is treated as a parameter unless flagged.
	 */
	private boolean constant;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}

	public DymanicSQLColumn() {
	}

	public DymanicSQLColumn(String fieldName, String varName, boolean constant) {
		this.fieldName = fieldName;
		this.varName = varName;
		this.constant = constant;
	}
}
