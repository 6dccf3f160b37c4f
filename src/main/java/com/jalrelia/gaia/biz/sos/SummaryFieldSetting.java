/*
 * Holds one summary expression setting and turns it into a SummaryField. getJavaType maps the type
 * text to a Java class. build passes that class, together with the alias, expression and group
 * field, to SummaryField.build.
 */
package com.jalrelia.gaia.biz.sos;

import java.io.Serializable;

/**
 *
 * 说明：
 * 	系统对象中定义的统计表达式（SysObjectsEntity.summaryExpressions），
 * 	由build()生成查询时使用的统计字段。
 */

public class SummaryFieldSetting implements Serializable {

	private static final long serialVersionUID = -3105846925306174214L;

	/** 统计结果的输出名 */
	private String aliasName;

	/** 统计表达式，如SUM(amount) */
	private String expression;

	/** 分组表达式，可为空 */
	private String groupField;

	/** 结果类型：Integer|Long|Double|String，默认Double */
	private String type;

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getGroupField() {
		return groupField;
	}

	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 结果类型对应的java类型
	 */
	public Class<?> getJavaType() {
		// A null, empty or blank type falls back to Double.
		if (null == type || type.trim().isEmpty()) {
			return Double.class;
		}
		String t = type.trim();
		// Matching is trimmed and case-insensitive, so " Integer " and "INT" both give
		// Integer.class.
		if ("int".equalsIgnoreCase(t) || "integer".equalsIgnoreCase(t)) {
			return Integer.class;
		} else if ("long".equalsIgnoreCase(t)) {
			return Long.class;
		} else if ("string".equalsIgnoreCase(t)) {
			return String.class;
		}
		// Any other text also yields Double rather than an error, including "Double" itself or a
		// misspelling such as "lnog".
		return Double.class;
	}

	/**
	 * 生成统计字段
	 */
	public SummaryField<?> build() {
		// getJavaType is recomputed on each call, so changing type between calls changes the built
		// field's class.
		return SummaryField.build(getJavaType(), aliasName, expression, groupField);
	}
}
