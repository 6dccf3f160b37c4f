package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 *  对象码值表对应实体。
 */
public class SysCodeDataEntity extends GAIAEntity {

	/**
	 * Plain data holder with no validation; id and dirty state come from GAIAEntity.
	 */
	private String catalog;
	private String dataCode;
	private String dataValue;
	private String shortValue;
	/**
	 * sort is a primitive int, so an unset value reads as 0, not null.
	 */
	private int sort;
	private String seekKey;
	private String remark;

	/**
	 * @return the catalog
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * @param catalog the catalog to set
	 */
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/**
	 * @return the dataCode
	 */
	public String getDataCode() {
		return dataCode;
	}

	/**
	 * @param dataCode the dataCode to set
	 */
	public void setDataCode(String dataCode) {
		this.dataCode = dataCode;
	}

	/**
	 * @return the dataValue
	 */
	public String getDataValue() {
		return dataValue;
	}

	/**
	 * @param dataValue the dataValue to set
	 */
	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	/**
	 * @return the sort
	 */
	public int getSort() {
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * @return the seekKey
	 */
	public String getSeekKey() {
		return seekKey;
	}

	/**
	 * @param seekKey the seekKey to set
	 */
	public void setSeekKey(String seekKey) {
		this.seekKey = seekKey;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the shortValue
	 */
	public String getShortValue() {
		return shortValue;
	}

	/**
	 * @param shortValue the shortValue to set
	 */
	public void setShortValue(String shortValue) {
		this.shortValue = shortValue;
	}

}
