/*
 * Implements IWhereProvider with a buildWhere that always returns null.
 */
package com.jalrelia.gaia.biz.services;

public class WhereProviderAdapter implements IWhereProvider {

	@Override
	public String buildWhere() {
		return null;
	}
	
}
