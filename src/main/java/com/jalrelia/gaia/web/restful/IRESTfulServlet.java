/*
 * Defines what a REST handler offers: init takes the ServletContext, service answers one request,
 * and getServletContext returns the stored context.
 */
package com.jalrelia.gaia.web.restful;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IRESTfulServlet {
	public abstract void init(ServletContext context) throws Exception;

	/**
	 * 响应请求
	 */
	public abstract void service(HttpServletRequest request, HttpServletResponse response) throws Exception;

	public ServletContext getServletContext();
}
