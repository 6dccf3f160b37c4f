/*
 * Contract for obtaining the where-clause provider for a named query and its arguments.
 */
package com.jalrelia.gaia.biz.services;

import java.util.Map;

public interface IWhereProviderManager {

	@SuppressWarnings("rawtypes")
	IWhereProvider getWhereProvider(String queryName, Map queryArgs) throws Exception;

}
