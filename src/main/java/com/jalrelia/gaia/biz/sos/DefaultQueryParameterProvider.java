/*
 * Holds a single parameter map exactly as given; getQueryParameters returns null until
 * addParameters has been called.
 */
package com.jalrelia.gaia.biz.sos;

import java.util.Map;

public class DefaultQueryParameterProvider implements
		IQueryParametersProvider {
	
	private Map<String, Object> parameters = null;	

	@Override
	public Map<String, Object> getQueryParameters() {
		return parameters;
	}

	@Override
	public void addParameters(Map<String, Object> parameters) {
		// Each call replaces the stored map rather than merging into it, so parameters from an
		// earlier call are dropped.
		this.parameters = parameters;
	}

}
