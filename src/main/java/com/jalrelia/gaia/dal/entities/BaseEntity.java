/*
 * Base for serializable entities, carrying a string id and a flag that separates new records from
 * stored ones, plus a helper that reads a classpath resource into a string.
 */
package com.jalrelia.gaia.dal.entities;

import com.jalrelia.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.ibatis.io.Resources;
import org.apache.log4j.Logger;

public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 5401334281017653986L;
    private static final Logger logger = Logger.getLogger(BaseEntity.class);
    
    public final static int newRecord = 0;
    public final static int oldRecord = 1;
    /**
     * Starts as newRecord, so isNewOne stays true until the flag is set to oldRecord or any other
     * value.
     */
    private int newFlag = newRecord;
    private String id = null;

    public BaseEntity() {
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isNewOne() {
        return getNewFlag() == newRecord;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * Loads the resource through MyBatis Resources and returns its text; on IOException, the error
     * is logged and an empty string is returned.
     */
    public static String readResouceFile(String resourceLocation) {
    	try {
    		InputStream is = Resources.getResourceAsStream(resourceLocation);
			return StreamUtil.convertStreamToString(is);
		} catch (IOException e) {
			logger.error(e);
		}	
    	return "";
    }
}
