/*
 * Source of code sets that returns a set's entries for a name and request map. It also exposes a
 * set's definition, optionally within a given MyBatis session, and manages request listeners.
 */
package com.jalrelia.gaia.dal.intl;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public interface ICodeSetProvider {
    
    @SuppressWarnings("unchecked")
    public List getCodeSetByName(String codeSetName, Map request) throws Exception;
    
    public Object getCodeSetDefination(String codeSetName);
    
    public Object getCodeSetDefination(SqlSession sqlSession, String codeSetName);
    
    public void addCodeRequestListener(ICodeRequestListener listener);
    
    public void removeCodeRequestListener(ICodeRequestListener listener);
}
