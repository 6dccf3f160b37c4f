package com.jalrelia.gaia.biz.services;

import java.util.Map;

public interface IWhereProvider {
	
	/**
	 * Implemented by providers that need extra context before building the where clause.
	 */
	public static interface IWhereProviderContext {
		void setContext(final Map<String, Object> context);
	};
	
	/**
	 * Returns the where-clause text for one query.
	 */
	String buildWhere();
}
