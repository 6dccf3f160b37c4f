package com.jalrelia.gaia.web.dataview;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds a query that returns rows, bounds and summaries together.
 */
public interface IDataProvider2 extends IDataProvider {

	/**
	 * 查询指定条件的数据
	 * @param objectCode 指定DataView对象的ObjectCode
	 * @param request HTTPServletRequest参数对象
	 * @return 返回查询的对象
	 */
	DataProviderResult queryData2(String objectCode, HttpServletRequest request) throws Exception;
	
}
