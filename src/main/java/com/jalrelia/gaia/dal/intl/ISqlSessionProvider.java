/*
 * Named source of MyBatis sessions, optionally with a chosen executor type, with methods to close,
 * commit and roll back, and an open counter.
 */
package com.jalrelia.gaia.dal.intl;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;

public interface ISqlSessionProvider {
    
    public String name();
    
    public void setName(String name);

    public SqlSession getSqlSession();
    
    public SqlSession getSqlSession(ExecutorType executorType);
    
    public void closeSqlSession();
    
    public void commit() throws Exception;
    
    public void rollback() throws Exception;
    
    public int getOpenCounter();
}
