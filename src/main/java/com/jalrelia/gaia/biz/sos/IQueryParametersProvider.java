/*
 * Defines how a query obtains the parameter map it runs with, and how that map is supplied.
 */
package com.jalrelia.gaia.biz.sos;

import java.util.Map;

public interface IQueryParametersProvider {

	Map<String,Object> getQueryParameters();
	void addParameters(Map<String,Object> parameters);
}
