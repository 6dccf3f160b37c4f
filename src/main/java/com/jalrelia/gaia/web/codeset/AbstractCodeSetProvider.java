/*
 * Base for code-set providers. Subclasses implement performRequest, and getCodeSetByName runs it,
 * then passes the code-set name, the parameters and the resulting list to every registered
 * listener before returning that same list.
 */
package com.jalrelia.gaia.web.codeset;

import com.jalrelia.gaia.dal.intl.ICodeRequestListener;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractCodeSetProvider implements ICodeSetProvider
{
	private List<ICodeRequestListener> listeners = new ArrayList<ICodeRequestListener>() ;
	
    protected void fireCodeRequestEvent(String codeSetname, Map parameters, List rawData) {
        for(ICodeRequestListener listener : listeners){
        	listener.doRequest(codeSetname, parameters, rawData) ;
        }
    }

	abstract protected List performRequest(String codeSetName, Map params) throws Exception ;
	
	@Override
	public void addCodeRequestListener(ICodeRequestListener listener) {
		// indexOf compares with equals, so a listener equal to one already registered is ignored
		// and is notified only once per request.
		if ( listeners.indexOf(listener) == -1){
			listeners.add(listener) ;
		}
	}

	@Override
	public void removeCodeRequestListener(ICodeRequestListener listener) {
		if ( listeners.indexOf(listener) != -1){
			listeners.remove(listener) ;
		}
	}
	@Override
	public List getCodeSetByName(String codeSetName, Map parameters) throws Exception {
		// Listeners receive the exact list that is returned, including null when the subclass
		// returns null; if performRequest throws, no listener is notified.
		List rawData = performRequest(codeSetName, parameters) ;
		fireCodeRequestEvent(codeSetName, parameters, rawData) ;
		return rawData;
	}
}
