/*
 * Formats Date values with a SimpleDateFormat pattern, yyyy-MM-dd HH:mm:ss by default. Any other
 * value, including null, gives null.
 */
package com.jalrelia.gaia.web.template;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFormat implements IDataFormat {

    private final static String DATE_TIME_FORMAT="yyyy-MM-dd HH:mm:ss";
    private final SimpleDateFormat formatter;

    public DateTimeFormat(){
        this(DATE_TIME_FORMAT);
    }

    public DateTimeFormat(String dateFormat){
        this.formatter=new SimpleDateFormat(dateFormat);
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe and DataFormatBuilder shares one
     * instance among all callers.
     */
    @Override
    public synchronized String format(Object value) {
        if(value instanceof Date) {
            Date date = (Date)value;
            return formatter.format(date);
        }
        return null;
    }
}
