/*
 * Eagerly created singleton mapping the data-type codes BOOLEAN, DATE, DATETIME and CHAR8DATE to
 * shared formatter instances. The map is filled only in the private constructor, so the set of
 * codes is fixed and every caller gets the same instance for a code.
 */
package com.jalrelia.gaia.web.template;

import com.jalrelia.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataFormatBuilder {

    private String dataType;
    private static final DataFormatBuilder instance=new DataFormatBuilder();

    private Map<String,IDataFormat> dataFormats=new ConcurrentHashMap<String,IDataFormat>();
	private DefaultDataFormat defaultDataFormat=new DefaultDataFormat();

    private DataFormatBuilder(){
        dataFormats.put("BOOLEAN",new BooleanDataFormat());
        dataFormats.put("DATE",new DateTimeFormat("yyyy-MM-dd"));
        dataFormats.put("DATETIME",new DateTimeFormat());
	    dataFormats.put("CHAR8DATE",new Char8DateFormat());
    }

    public static DataFormatBuilder getInstance(){
        return instance;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public IDataFormat getDataFormat(String dataType) {
        // The lookup is case-sensitive: null, empty, "date" or any unregistered code gets the
        // shared DefaultDataFormat.
        if(StringUtil.isNullOrEmpty(dataType) || !dataFormats.containsKey(dataType))
			return defaultDataFormat;
		
        return dataFormats.get(dataType);
    }
}
