/*
 * Data holder for one output property of a system object. It carries the column and output names,
 * caption, data type, key and visibility flags, and its computed, lookup, sorting, summary and
 * grouping settings, plus control parameters and an optional nested query. It keeps the nested
 * definition's propId in step with its own numeric id, because setId, setNested and getNested all
 * call linkNested. The translate-action helpers read translateAction and treat a blank value as
 * built-in.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysObjectProps的实体对象（表sys_object_props），系统对象的输出属性
 */

public class SysObjectPropsEntity extends GAIAEntity {

	/**
	 * The two translate-action tests below compare against these values case-insensitively after
	 * trimming.
	 */
	public static final String TRANSLATE_ACTION_BUILT_IN = "built-in";
	public static final String TRANSLATE_ACTION_AFTER_BUILT = "after-built";

	/** 所属系统对象（sys_objects.id） */
	private int objectId;

	/** 输出名（SELECT别名、#{}变量名） */
	private String propName;

	/** 字段名 */
	private String fieldName;

	/** 显示标题 */
	private String caption;

	/** INT|LONG|NUMERIC|DECIMAL|DATE|DATETIME|CHAR8DATE|BOOLEAN|NESTED|STRING */
	private String dataType;

	/** 主键 */
	private boolean pk;

	/** 不参与更新 */
	private boolean readOnly;

	/**
	 * visible starts true, while the other boolean flags start false.
	 */
	private boolean visible = true;

	/** 计算字段，以expression为值 */
	private boolean computeField;

	/** 计算字段的表达式 */
	private String expression;

	/** 以字典翻译 */
	private boolean lookup;

	/** 字典名称 */
	private String dictionaryName;

	/** 翻译结果的输出名 */
	private String lookupFieldName;

	/** 翻译方式：built-in（SQL中翻译，默认）或after-built（查询后以字典翻译） */
	private String translateAction;

	/** 参与排序 */
	private boolean sortable;

	/** 排序列的次序 */
	private int sortPosition;

	/** ASC|DESC */
	private String sortDirection;

	/** 属性的显示次序 */
	private int sort;

	/** 统计字段 */
	private boolean summaryField;

	/** 统计表达式 */
	private String summaryExpression;

	/** 分组表达式 */
	private String groupExpression;

	/** 控制参数JSON，如{"visible":"${...}","readonly":"${...}"} */
	private String controlParams;

	/** 内联查询结果的输出名 */
	private String nestedAlias;

	/** 内联查询定义 */
	private SysObjectNestedEntity nested;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isComputeField() {
		return computeField;
	}

	public void setComputeField(boolean computeField) {
		this.computeField = computeField;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isLookup() {
		return lookup;
	}

	public void setLookup(boolean lookup) {
		this.lookup = lookup;
	}

	public String getDictionaryName() {
		return dictionaryName;
	}

	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public String getLookupFieldName() {
		return lookupFieldName;
	}

	public void setLookupFieldName(String lookupFieldName) {
		this.lookupFieldName = lookupFieldName;
	}

	public String getTranslateAction() {
		return translateAction;
	}

	public void setTranslateAction(String translateAction) {
		this.translateAction = translateAction;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isSummaryField() {
		return summaryField;
	}

	public void setSummaryField(boolean summaryField) {
		this.summaryField = summaryField;
	}

	public String getSummaryExpression() {
		return summaryExpression;
	}

	public void setSummaryExpression(String summaryExpression) {
		this.summaryExpression = summaryExpression;
	}

	public String getGroupExpression() {
		return groupExpression;
	}

	public void setGroupExpression(String groupExpression) {
		this.groupExpression = groupExpression;
	}

	public String getControlParams() {
		return controlParams;
	}

	public void setControlParams(String controlParams) {
		this.controlParams = controlParams;
	}

	public String getNestedAlias() {
		return nestedAlias;
	}

	public void setNestedAlias(String nestedAlias) {
		this.nestedAlias = nestedAlias;
	}

	public SysObjectNestedEntity getNested() {
		// Syncing again on read covers any id change that did not pass through setId or setNested.
		linkNested();
		return nested;
	}

	public void setNested(SysObjectNestedEntity nested) {
		this.nested = nested;
		// The field is assigned before linking, so a definition attached after the id is known
		// receives that id at once.
		linkNested();
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		// The parent setId runs first so that linkNested reads the new id.
		linkNested();
	}

	/**
	 * 内联查询定义的propId跟随本属性的id（SysObjectsBroker保存属性后再保存内联定义）
	 */
	private void linkNested() {
		// Only an id made entirely of digits is copied: " 17 " gives propId 17. A null, blank or
		// non-numeric id such as "x1" or "-5" leaves propId unchanged, and nothing happens without
		// a nested definition.
		if (null != nested && null != getId() && getId().trim().matches("\\d+")) {
			int propId = Integer.parseInt(getId().trim());
			// The value is written only when it differs, so repeated calls leave an already
			// matching definition untouched.
			if (nested.getPropId() != propId) {
				nested.setPropId(propId);
			}
		}
	}

	/**
	 * 在SQL中以子查询翻译（默认方式）
	 */
	public boolean isBuiltInTranslateAction() {
		// A null or blank value, or "built-in" in any case, counts as built-in. "after-built"
		// makes this false and the next test true, and any other value, such as "sql", makes both
		// false.
		return null == translateAction || translateAction.trim().isEmpty()
				|| TRANSLATE_ACTION_BUILT_IN.equalsIgnoreCase(translateAction.trim());
	}

	/**
	 * 查询后以字典翻译
	 */
	public boolean isAfterBuiltTranslateAction() {
		return null != translateAction && TRANSLATE_ACTION_AFTER_BUILT.equalsIgnoreCase(translateAction.trim());
	}

	/**
	 * 定义了内联查询（且未被标记删除）的属性
	 */
	public boolean isNestedQueryProp() {
		// A nested definition marked DIRTY_DELETED counts as absent, while a new, clean or
		// modified one counts as present.
		return null != nested && nested.getDirty() != DIRTY_DELETED;
	}
}
