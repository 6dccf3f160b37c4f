/*
 * Code-set manager whose provider is a single DBQueryCodeSetProvider, created with the manager and
 * returned on every request.
 */
package com.jalrelia.gaia.web.codeset;

import com.jalrelia.gaia.dal.codeset.AbstractCodeSetManager;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

public class CodeSetManagerImpl extends AbstractCodeSetManager{

	private ICodeSetProvider provider = new DBQueryCodeSetProvider() ;
	
	@Override
	protected ICodeSetProvider getCodeSetProvider() {
		return  provider ;
	}

}
