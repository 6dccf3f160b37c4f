/*
 * Models a role with a display name, a code, a remark, an enabled flag and a timestamp; plain
 * accessors only.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysRoles的实体对象（表sys_roles），角色
 */

public class SysRolesEntity extends GAIAEntity {

	/** 角色名称 */
	private String name;

	/** 角色代码 */
	private String code;

	private String remark;

	/**
	 * New roles start enabled unless a caller sets false.
	 */
	private boolean enabled = true;

	/**
	 * A mutable Date held by reference, so changing the object a caller passed in also changes
	 * this entity.
	 */
	private Date stamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
