/*
 * Registry of SQL session providers keyed by application code.
 */
package com.jalrelia.gaia.dal.intl;

public interface ISqlSessionPool {
    
    ISqlSessionProvider queryProvider(String appCode);
    
    void registerProvider(String appCode, ISqlSessionProvider provider);
}
