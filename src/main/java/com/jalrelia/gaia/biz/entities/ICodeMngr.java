package com.jalrelia.gaia.biz.entities;

/**
 * A named code list: the query that loads it and the field names used for each entry's value and
 * display text.
 */
public interface ICodeMngr {
	/**
	 * 取得编号
	 *
	 * @return 编号
	 */
	public String getCodeName();

	/**
	 * 查询获取编号
	 *
	 * @return sql
	 */
	public String getExpression();

	public String getValueField();

	public String getDisplayField();
}
