/*
 * Exposes the expression string of a code manager.
 */
package com.jalrelia.gaia.dal.intl;

public interface ICodeManager {

	public String getExpression();

}
