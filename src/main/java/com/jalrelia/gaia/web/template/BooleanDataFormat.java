/*
 * Renders a value as 是 or 否. Null gives empty text, and an Integer gives 否 only when it is zero.
 */
package com.jalrelia.gaia.web.template;

public class BooleanDataFormat implements IDataFormat {

	@Override
	public String format(Object value) {
		if(value==null) return "";

		if(value instanceof Integer){
			return Integer.valueOf(value.toString())==0?"否":"是";
		}

		// Only the text "true", in any case, gives 是; for example, the string "1" gives 否.
		return Boolean.valueOf(value.toString())?"是":"否";
	}
}
