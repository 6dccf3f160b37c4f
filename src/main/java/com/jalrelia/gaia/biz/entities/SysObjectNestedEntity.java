/*
 * Describes how a property of a system object runs a nested query: which object to query, which of
 * its parameters to fill, and where the value comes from. The value comes either from another
 * property of the current row (Field) or from an expression (Variable).
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysObjectNested的实体对象（表sys_object_nested），系统对象属性的内联查询定义
 */

public class SysObjectNestedEntity extends GAIAEntity {

	/**
	 * 参数值的来源：Field取当前行的属性值，Variable取表达式的值
	 */
	public enum VarType {
		Field, Variable
	}

	/** 所属属性（sys_object_props.id） */
	private int propId;

	/** varType为Field时取值的属性 */
	private String sourceProp;

	/** 内联查询的系统对象 */
	private String targetObjectCode;

	/** 内联查询的参数名 */
	private String targetVarName;

	/** 参数值的来源 */
	private VarType varType = VarType.Field;

	/** varType为Variable时的EL表达式 */
	private String varValue;

	public int getPropId() {
		return propId;
	}

	public void setPropId(int propId) {
		this.propId = propId;
	}

	public String getSourceProp() {
		return sourceProp;
	}

	public void setSourceProp(String sourceProp) {
		this.sourceProp = sourceProp;
	}

	public String getTargetObjectCode() {
		return targetObjectCode;
	}

	public void setTargetObjectCode(String targetObjectCode) {
		this.targetObjectCode = targetObjectCode;
	}

	public String getTargetVarName() {
		return targetVarName;
	}

	public void setTargetVarName(String targetVarName) {
		this.targetVarName = targetVarName;
	}

	public VarType getVarType() {
		return varType;
	}

	public void setVarType(VarType varType) {
		this.varType = varType;
	}

	public String getVarValue() {
		return varValue;
	}

	public void setVarValue(String varValue) {
		this.varValue = varValue;
	}
}
