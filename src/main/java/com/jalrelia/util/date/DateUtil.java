package com.jalrelia.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 * 
 */
public class DateUtil {
	/** 长日期时间格式 */
	public static final String LONG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** 短日期格式 */
	public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";
	/** 8位字符日期格式 */
	public static final String CHAR8_DATE_FORMAT = "yyyyMMdd";

	/**
	 * 判断日期date是否在日期when之前
	 * 
	 * @param date
	 *            日期
	 * @param when
	 *            比较的日期
	 * @return date早于when时返回true
	 */
	public static boolean isBefore(Date date, Date when) {
		// date must not be null. Equal times return false.
		return date.before(when);
	}

	/**
	 * 格式化为长日期时间：yyyy-MM-dd HH:mm:ss
	 * 
	 * @param date
	 *            日期
	 * @return 格式化后的字符串，date为null时返回null
	 */
	public static String formatAsLongDateTime(Date date) {
		return format(date, LONG_DATE_TIME_FORMAT);
	}

	/**
	 * 格式化为短日期：yyyy-MM-dd
	 * 
	 * @param date
	 *            日期
	 * @return 格式化后的字符串，date为null时返回null
	 */
	public static String formatAsShortDate(Date date) {
		return format(date, SHORT_DATE_FORMAT);
	}

	/**
	 * 格式化为8位字符日期：yyyyMMdd
	 * 
	 * @param date
	 *            日期
	 * @return 格式化后的字符串，date为null时返回null
	 */
	public static String formatAsChar8(Date date) {
		return format(date, CHAR8_DATE_FORMAT);
	}

	/**
	 * The pattern is applied in the JVM default time zone and locale.
	 */
	private static String format(Date date, String pattern) {
		if (null == date) {
			return null;
		}
		// SimpleDateFormat非线程安全，每次新建
		return new SimpleDateFormat(pattern).format(date);
	}
}
