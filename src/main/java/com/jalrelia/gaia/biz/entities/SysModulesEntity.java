/*
 * Data holder for a functional module: internal name, display title, URL, icon, sort value, owning
 * system name, enabled flag and remark. All of them have plain accessors without checks.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysModules的实体对象（表sys_modules），功能模块（对应sys_features.module）
 */

public class SysModulesEntity extends GAIAEntity {

	/** 模块名称 */
	private String name;

	/** 显示标题 */
	private String title;

	private String url;

	private String icon;

	/**
	 * The sort value is stored only; this class applies no ordering.
	 */
	private int sort;

	/** 所属系统名称 */
	private String belongs;

	/**
	 * New modules start enabled, and only setEnabled(false) turns one off.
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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getBelongs() {
		return belongs;
	}

	public void setBelongs(String belongs) {
		this.belongs = belongs;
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
