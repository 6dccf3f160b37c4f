/*
 * Callback that receives a code set name, the request parameters and that set's data.
 */
package com.jalrelia.gaia.dal.intl;

import java.util.List;
import java.util.Map;

public interface ICodeRequestListener {

    @SuppressWarnings("unchecked")
    public void doRequest(String codeSetName, Map parameters, List codeSetData);
}
