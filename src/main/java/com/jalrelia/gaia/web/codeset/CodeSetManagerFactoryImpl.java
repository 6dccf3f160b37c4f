/*
 * Factory that creates one CodeSetManagerImpl per factory instance and returns that same manager
 * from every buildCodeSetManager call.
 */
package com.jalrelia.gaia.web.codeset;

import com.jalrelia.gaia.dal.codeset.AbstractCodeSetManager;
import com.jalrelia.gaia.dal.codeset.ICodeSetManagerFactory;

public class CodeSetManagerFactoryImpl implements ICodeSetManagerFactory {
	private AbstractCodeSetManager codesetManager = new CodeSetManagerImpl() ;
	@Override
	public AbstractCodeSetManager buildCodeSetManager() {
		return codesetManager;
	}
}
