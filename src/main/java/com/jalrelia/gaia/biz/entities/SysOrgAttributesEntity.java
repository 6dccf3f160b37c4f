/*
 * Holds one name/value attribute row keyed by an int orgId, and tells whether the row is a
 * company, department or group flag that is switched on.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysOrgAttributes的实体对象
 */

public class SysOrgAttributesEntity extends GAIAEntity {

	public final String KEY_IS_COMPANY = "isCompany";
	public final String KEY_IS_DEPARTMENT = "isDepartment";
	public final String KEY_IS_GROUP = "isGroup";

	private int orgId;

	private String attrName;

	private String attrValue;

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	/**
	 * True only when attrName is exactly isCompany and attrValue is the string 1 or true, so TRUE,
	 * yes or a null value give false. isDepartment and isGroup apply the same test to their own
	 * names.
	 */
	public boolean isCompany(){
		return KEY_IS_COMPANY.equals(this.attrName) && ("1".equals(this.attrValue) ||  "true".equals(this.attrValue));
	}

	public boolean isDepartment(){
		return KEY_IS_DEPARTMENT.equals(this.attrName) && ("1".equals(this.attrValue) ||  "true".equals(this.attrValue));
	}

	public boolean isGroup(){
		return KEY_IS_GROUP.equals(this.attrName) && ("1".equals(this.attrValue) ||  "true".equals(this.attrValue));
	}
}
