/*
 * Data holder for one environment variable row: a name, its value kept as a string, and a remark,
 * with plain accessors that never parse the value.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysEnvironments的实体对象（表sys_environments），环境变量
 */

public class SysEnvironmentsEntity extends GAIAEntity {

	private String varName;

	private String varValue;

	private String remark;

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getVarValue() {
		return varValue;
	}

	public void setVarValue(String varValue) {
		this.varValue = varValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
