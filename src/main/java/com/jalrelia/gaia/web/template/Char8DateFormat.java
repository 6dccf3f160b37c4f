/*
 * Inserts hyphens into eight-character date text, so 12345678 becomes 1234-56-78. A Date is first
 * converted by DateUtil.formatAsChar8, text of any other length passes through unchanged, and null
 * gives null.
 */
package com.jalrelia.gaia.web.template;

import com.jalrelia.util.date.DateUtil;

import java.util.Date;

/**
 * 专用来处理8位字符格式的日期。
 */
public class Char8DateFormat implements IDataFormat {

	@Override
	public String format(Object value) {
		Object char8value=value;
		if(value!=null){
			if(value instanceof Date){
				char8value=DateUtil.formatAsChar8((Date)value);
			}

			String char8date=char8value.toString();
			if(char8date.length()==8) {
				return String.format("%s-%s-%s",
						char8date.substring(0, 4), char8date.substring(4, 6), char8date.substring(6, 8));
			}else{
				return char8date;
			}
		}else{
			return null;
		}
	}
}
