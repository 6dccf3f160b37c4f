package com.jalrelia.gaia.biz.entities;

public class SysCodeMngrEntity extends GAIAEntity implements ICodeMngr {

	private String codeName;
	private String expression;
	private String valueField;
	private String displayField;
	private String spellField;
	private String sortField;
	private boolean cachable;
	private int cachingTime;
	private boolean enabled;

	public String getCodeName() {
		return codeName;
	}
	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getValueField() {
		return valueField;
	}
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}
	public String getDisplayField() {
		return displayField;
	}
	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}
	public String getSpellField() {
		return spellField;
	}
	public void setSpellField(String spellField) {
		this.spellField = spellField;
	}
	public String getSortField() {
		return sortField;
	}
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	public boolean isCachable() {
		return cachable;
	}
	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}
	public int getCachingTime() {
		return cachingTime;
	}
	public void setCachingTime(int cachingTime) {
		this.cachingTime = cachingTime;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public String toString() {
		return codeName;
	}
}
