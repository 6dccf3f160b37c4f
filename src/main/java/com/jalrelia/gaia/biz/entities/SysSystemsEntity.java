/*
 * Models a subsystem entry with name, title, url, icon, version, sort order, enabled flag and
 * remark, using plain accessors with no validation.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysSystems的实体对象（表sys_systems），子系统
 */

public class SysSystemsEntity extends GAIAEntity {

	/** 系统名称 */
	private String name;

	/** 显示标题 */
	private String title;

	/**
	 * Stored as given; no URL syntax check is made.
	 */
	private String url;

	private String icon;

	private String version;

	/**
	 * Ordering key; defaults to 0 when never set.
	 */
	private int sort;

	/**
	 * New entries start enabled unless a caller sets false.
	 */
	private boolean enabled = true;

	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
