/*
 * Fallback IDataFormat that renders a value with toString and turns null into an empty string.
 */
package com.jalrelia.gaia.web.template;

/**
 * 默认的数据格式：没有为数据类型指定格式时使用，输出值的字符串形式，null输出为空串
 */
public class DefaultDataFormat implements IDataFormat {

	@Override
	public String format(Object value) {
		return value == null ? "" : value.toString();
	}
}
