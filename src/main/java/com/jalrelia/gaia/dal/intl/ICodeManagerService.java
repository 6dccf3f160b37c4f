/*
 * Returns the code manager registered for an application code.
 */
package com.jalrelia.gaia.dal.intl;

public interface ICodeManagerService {

	public ICodeManager getCodeMngr(String appCode);
}
