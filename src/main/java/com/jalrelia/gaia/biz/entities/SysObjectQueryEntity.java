/*
 * Holds one query condition defined for a system object: the field it filters, the parameter name
 * and operator used to compare it, the value type, and display and control settings. It has plain
 * getters and setters only. The operator and type fields are free strings, so a value outside the
 * documented lists is stored unchecked and left to whatever code reads the entity.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysObjectQuery的实体对象（表sys_object_query），系统对象的查询条件
 */

public class SysObjectQueryEntity extends GAIAEntity {

	/** 所属系统对象（sys_objects.id） */
	private int objectId;

	/** Simple|Advance */
	private String category;

	/** 条件组（sys_object_query_group.groupName） */
	private String groupName;

	/** 显示标题 */
	private String caption;

	/** 字段名 */
	private String fieldName;

	/** 参数名 */
	private String varName;

	/** =|<>|>|>=|<|<=|like|startWith|endWith|in|not in|charindex|fn */
	private String varOperator;

	/** string|int|date|datetime|char8date */
	private String varType;

	/** varOperator为fn时直接使用的条件 */
	private String fnExpression;

	/** 控制参数JSON，如{"hidden":"${...}","disabled":"${...}"} */
	private String ctrlArgument;

	/**
	 * Stored as given; nothing in this class checks or resolves the dictionary name.
	 */
	private String dictionaryName;

	/**
	 * Text as given; it is not converted to varType here.
	 */
	private String defaultValue;

	/**
	 * Ordering value for conditions. It is an int that defaults to 0, so every condition never
	 * given a sort shares position 0.
	 */
	private int sort;

	/**
	 * The three flags all default to false until set.
	 */
	private boolean required;

	/**
	 * ctrlArgument can carry expressions under the same hidden and disabled keys, and this class
	 * does not reconcile them with these static flags.
	 */
	private boolean hidden;

	private boolean disabled;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getVarOperator() {
		return varOperator;
	}

	public void setVarOperator(String varOperator) {
		this.varOperator = varOperator;
	}

	public String getVarType() {
		return varType;
	}

	public void setVarType(String varType) {
		this.varType = varType;
	}

	public String getFnExpression() {
		return fnExpression;
	}

	public void setFnExpression(String fnExpression) {
		this.fnExpression = fnExpression;
	}

	public String getCtrlArgument() {
		return ctrlArgument;
	}

	public void setCtrlArgument(String ctrlArgument) {
		this.ctrlArgument = ctrlArgument;
	}

	public String getDictionaryName() {
		return dictionaryName;
	}

	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
