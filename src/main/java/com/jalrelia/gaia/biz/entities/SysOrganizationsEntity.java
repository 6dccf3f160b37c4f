/*
 * Models one node of the organization tree. pid links a node to its parent, with 0 at the top.
 * state marks the record live (1) or removed (0). attributes carries the node's attribute rows
 * alongside it. New instances start with state 1 and an empty, mutable attribute list.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 说明：
 * 	TSysOrganizations的实体对象（表sys_organizations），组织机构（树形）
 * 	id由序列seq_sys_organizations预先取得
 */

public class SysOrganizationsEntity extends GAIAEntity {

	/** 上级组织，0为顶级 */
	private int pid;

	/** 组织编码 */
	private String code;

	/** 组织名称 */
	private String name;

	private String shortName;

	/**
	 * Ordering key among nodes; defaults to 0 when never set.
	 */
	private int sort;

	/** 1有效，0已删除 */
	private int state = 1;

	private String remark;

	/** 组织属性，由SysOrganizationsService保存 */
	private List<SysOrgAttributesEntity> attributes = new ArrayList<SysOrgAttributesEntity>();

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Returns the live list, not a copy, so callers that add to it change this entity's attributes
	 * directly.
	 */
	public List<SysOrgAttributesEntity> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the list reference; passing null leaves getAttributes returning null instead of the
	 * empty default.
	 */
	public void setAttributes(List<SysOrgAttributesEntity> attributes) {
		this.attributes = attributes;
	}
}
