package com.jalrelia.gaia.biz.entities;

/**
 * Definition of one code list. The getters it shares with ICodeMngr describe the list. Spell,
 * sort, caching and enabled settings exist only on this class.
 */
public class SysCodeMngrEntity extends GAIAEntity implements ICodeMngr {
	private String codeName;
	private String expression;
	private String valueField;
	private String displayField;
	private String spellField;
	private String sortField;
	private boolean cachable;
	/**
	 * A plain int with default 0. This class does not check it against cachable.
	 */
	private int cachingTime;
	private boolean enabled;

	@Override
	public String getCodeName() {
		return codeName;
	}

	/**
	 * @param codeName the codeName to set
	 */
	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	/**
	 * @param expression the expression to set
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getValueField() {
		return valueField;
	}

	/**
	 * @param valueField the valueField to set
	 */
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	@Override
	public String getDisplayField() {
		return displayField;
	}

	/**
	 * @param displayField the displayField to set
	 */
	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	/**
	 * @return the spellField
	 */
	public String getSpellField() {
		return spellField;
	}

	/**
	 * @param spellField the spellField to set
	 */
	public void setSpellField(String spellField) {
		this.spellField = spellField;
	}

	/**
	 * @return the sortField
	 */
	public String getSortField() {
		return sortField;
	}

	/**
	 * @param sortField the sortField to set
	 */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * @return the cachable
	 */
	public boolean isCachable() {
		return cachable;
	}

	/**
	 * @param cachable the cachable to set
	 */
	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}

	/**
	 * @return the cachingTime
	 */
	public int getCachingTime() {
		return cachingTime;
	}

	/**
	 * @param cachingTime the cachingTime to set
	 */
	public void setCachingTime(int cachingTime) {
		this.cachingTime = cachingTime;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns only the code name, so it is null until setCodeName is called.
	 */
	@Override
	public String toString() {
		return this.codeName;
	}

}
