/*
 * Converts between Date and an integer day count anchored at 1899-12-31, using a static Calendar
 * as a scratch register. int2Date loads the anchor into that Calendar, shifts it and renders it as
 * text. date2int parses the date into it and compares epoch-day counts. The public methods are
 * synchronized because both mutate the shared field.
 */
package com.jalrelia.gaia.dal.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期管理的一些常用方法
 * 
 */
public class DateManager {
	/**
	 * GetDate(String, String) replaces this field rather than mutating it, so code must read the
	 * field each time instead of holding a reference.
	 */
	private static Calendar cal = Calendar.getInstance(Locale.CHINA);

	private static Calendar getCalendar() {
		return cal;
	}

	/**
	 * int为数据库日期型值(以1899年12月31日为起点的偏移值)，转换为Date
	 */
	public static synchronized Date int2Date(int data) {
		String st_return = "";
		DateManager.SetDate("1899-12-31", "");
		// Calendar.add rolls month and year over, so a count of 1 lands on 1900-01-01.
		getCalendar().add(Calendar.DAY_OF_MONTH, data);
		st_return = DateManager.GetDate("");

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Rendering and then reparsing drops the time of day, which leaves local midnight.
			return format.parse(st_return);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * date转转换为int数字型的日期类型，此为数据库日期型值(以1900年1月0日为起点的偏移值)
	 */
	public static synchronized int date2int(Date date) {
		int ii_return = 0;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		String dateStr = format.format(date);

		try {
			Calendar baseCal = Calendar.getInstance(Locale.CHINA);
			baseCal.set(1899, 11, 31);
			long baseMillis = baseCal.getTimeInMillis();
			// Long division truncates toward zero, so an instant before 1970 rounds its day count
			// up while a later one rounds down.
			int baseDays = new Long(baseMillis / (1000 * 60 * 60 * 24)).intValue();

			DateManager.GetDate(dateStr, "YYYY-MM-DD");

			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH);
			int d = cal.get(Calendar.DAY_OF_MONTH);

			Calendar targetCal = Calendar.getInstance(Locale.CHINA);
			targetCal.set(y, m, d);
			long targetMillis = targetCal.getTimeInMillis();
			int targetDays = new Long(targetMillis / (1000 * 60 * 60 * 24)).intValue();

			// The +1 makes up for that rounding gap for targets after the epoch, so both branches
			// count the anchor day as 0.
			if (targetDays > 0) {
				ii_return = targetDays - baseDays + 1;
			} else {
				ii_return = targetDays - baseDays;
			}

		} catch (Exception e) {
			try {
				// If the calendar work fails, a numeric dateStr is used as the count, and
				// otherwise the result is 0.
				ii_return = new Integer(dateStr);
			} catch (Exception ex) {
				ex.printStackTrace();
				ii_return = 0;
			}
		}
		return ii_return;
	}

	private static String SetDate(String Data, String format) {
		String st_return = Data;

		try {
			DateManager.GetDate(Data, format);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return st_return;
	}

	private static String GetDate(String format) {
		String st_return = "";

		try {
			String st_m = "";
			String st_d = "";

			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH) + 1;
			int d = cal.get(Calendar.DAY_OF_MONTH);

			if (m <= 9) {
				st_m = "0" + m;
			} else {
				st_m = m + "";
			}

			if (d <= 9) {
				st_d = "0" + d;
			} else {
				st_d = d + "";
			}

			if (format == null || format.trim().equals("")) {
				st_return = y + "-" + st_m + "-" + st_d;
			} else {
				// Replaces the first YYYY, MM and DD tokens in the upper-cased format, with zero
				// padding, so month 3 renders as 03.
				st_return = format.toUpperCase().trim().replaceFirst("YYYY", String.valueOf(y));
				st_return = st_return.toUpperCase().trim().replaceFirst("MM", String.valueOf(st_m));
				st_return = st_return.toUpperCase().trim().replaceFirst("DD", String.valueOf(st_d));
			}
		}

		catch (Exception e) {
			st_return = "";
		}
		return st_return;
	}

	private static String GetDate(String Data, String format) throws Exception {
		String st_return = Data;
		try {
			if (Data == null || Data.trim().equals("")) {
				cal = Calendar.getInstance(Locale.CHINA);
				return DateManager.GetDate(format);
			}

			Data = Data.replaceAll(" ", "");

			DateFormat daf_date = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
			daf_date.parse(Data);
			// After parse, the formatter's own Calendar holds the parsed date, and that Calendar
			// becomes the shared field.
			cal = daf_date.getCalendar();

			st_return = DateManager.GetDate(format);

		} catch (ParseException pe) {
			throw (new Exception(pe.toString()));
		} catch (Exception e) {
			throw (new Exception(e.toString()));
		}
		return st_return;
	}

}
