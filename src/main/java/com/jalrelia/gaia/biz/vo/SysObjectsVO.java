/*
 * Carries a summary of a system object as strings only: id, code, type, name, description,
 * system-object marker, database name and last-modified text. There is no logic here beyond
 * accessors.
 */
package com.jalrelia.gaia.biz.vo;

import java.io.Serializable;

/**
 *
 * 说明：
 * 	系统对象的概要视图（不含属性与查询定义）
 */

public class SysObjectsVO implements Serializable {

	private String id;

	private String objectCode;

	private String objectType;

	private String objectName;

	private String objectDesc;

	/**
	 * Kept as text rather than a boolean; this class does not fix its allowed values.
	 */
	private String systemObject;

	/**
	 * Database name as text; not checked against any connection here.
	 */
	private String dbName;

	/**
	 * Text, not a Date, so its format is whatever the code that fills it writes.
	 */
	private String lastModified;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjectCode() {
		return objectCode;
	}

	public void setObjectCode(String objectCode) {
		this.objectCode = objectCode;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectDesc() {
		return objectDesc;
	}

	public void setObjectDesc(String objectDesc) {
		this.objectDesc = objectDesc;
	}

	public String getSystemObject() {
		return systemObject;
	}

	public void setSystemObject(String systemObject) {
		this.systemObject = systemObject;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
}
