package com.jalrelia.gaia.web.dataview;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据访问的授权接口，如果有返回，表示需要调用此函数进行授权，如果没有返回，则不需要授权
 */
public interface IDataProviderAuth {
	/**
	 * 使用指定数据提供器，进行数据的访问
	 * @throws Exception 如果授权不通过，则需要抛出异常向客户端发通知，否则，不用做任何返回
	 */
	void auth(HttpServletRequest request)
		throws Exception;
}
