/*
 * Declares a request handler that reports success as a boolean and names the content type it
 * produces.
 */
package com.jalrelia.gaia.web.dataview;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServiceHandler {

	/**
	 * 处理请求，如果处理成功，返回true，否则返回false
	 */
	boolean handleIt(HttpServletRequest request, HttpServletResponse response);
	
	String getContentType();
	
}
