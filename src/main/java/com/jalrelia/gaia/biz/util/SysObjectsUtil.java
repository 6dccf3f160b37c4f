package com.jalrelia.gaia.biz.util;

import java.util.Date;

public class SysObjectsUtil {

	public static Class<?> convertDataTypeToJavaType(String dataType) {
		
		if ("INT".equals(dataType)) {
			return Integer.class;
		} else if ("LONG".equals(dataType)) {
			return Long.class;
		} else if ("NUMERIC".equals(dataType)) {
			return Float.class;
		} else if ("DECIMAL".equals(dataType)) {
			return Double.class;
		} else if ("DATE".equals(dataType)) {
			return Date.class;
		} else if ("DATETIME".equals(dataType)) {
			return Date.class;
		} else if ("BOOLEAN".equals(dataType)) {
			return Boolean.class;
		} else {
			return String.class;		
		}
		
	}
	
}
