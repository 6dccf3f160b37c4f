/*
 * Delegates code set lookups by name to the provider that each subclass supplies, passing the
 * request map through unchanged and returning the provider's list.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.entities.ICodeData;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

import java.util.List;
import java.util.Map;

public abstract class AbstractCodeSetManager {
    
    public List<ICodeData> getCodeSetByName(String codeSetName, Map request) throws Exception {
        ICodeSetProvider provider = getCodeSetProvider();
        return provider.getCodeSetByName(codeSetName, request);
    }
    
    protected abstract ICodeSetProvider getCodeSetProvider();
}
