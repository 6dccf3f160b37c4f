package com.jalrelia.gaia.web.filter;

import javax.servlet.http.HttpServletRequest;

/**
 * Session检测器
 * 系统提供默认Session检测器，可通过继承SessionChecker类并实现isUserLogon方法实现自定义规则的Session检测
 */
public interface ISessionChecker {

	/**
	 * 判断会话是否进行中
	 * @param httpRequest
	 * @return true:Session有效  false：Session失效
	 * @throws Exception 
	 */
	boolean isUserLogon(HttpServletRequest httpRequest) throws Exception;
}
