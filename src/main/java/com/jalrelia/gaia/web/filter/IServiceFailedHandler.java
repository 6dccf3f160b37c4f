/*
 * Callback that RESTfulActionFilter invokes when handling a mapped service throws, with the chain,
 * request, response and exception.
 */
package com.jalrelia.gaia.web.filter;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface IServiceFailedHandler {
	void onFailed(FilterChain chain,ServletRequest request, ServletResponse response, Exception e) throws Exception;
}
