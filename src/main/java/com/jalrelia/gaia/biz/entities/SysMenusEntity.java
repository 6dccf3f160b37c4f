/*
 * Data holder for a menu node. Nodes form a tree through pid, carry a sort value, belong to a
 * system by name and can require a feature code. The accessors are plain, and nothing here checks
 * that pid refers to an existing menu or that the tree is free of cycles.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysMenus的实体对象（表sys_menus），菜单（树形，pid为上级菜单）
 */

public class SysMenusEntity extends GAIAEntity {

	/** 上级菜单，0为顶级 */
	private int pid;

	/** 菜单名称 */
	private String name;

	private String url;

	private String icon;

	private int sort;

	/** 所属系统名称（sys_systems.name） */
	private String belongs;

	/** 插件Id */
	private String pluginId;

	/** 访问此菜单需要的功能代码（sys_features.code） */
	private String featureCode;

	/**
	 * New menus start enabled, and only setEnabled(false) turns one off.
	 */
	private boolean enabled = true;

	private String remark;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public void setFeatureCode(String featureCode) {
		this.featureCode = featureCode;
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
