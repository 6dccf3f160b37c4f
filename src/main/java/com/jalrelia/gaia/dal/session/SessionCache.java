/*
 * Wraps one SqlSession with an open count so that nested users share a single transaction.
 * openSession raises the count. commit acts only when the count is exactly 1. closeSession lowers
 * the count and closes the underlying session once it reaches zero. rollback acts at any depth.
 */
package com.jalrelia.gaia.dal.session;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * 定义基础游标信息，可以进行事务控制，但是不可以进行并发访问
 *
 */
public class SessionCache {
	private final Logger logger = Logger.getLogger(SessionCache.class);

	private final SqlSession session;
	private final AtomicInteger openCounter = new AtomicInteger();
	private final String providerName;
	
	public int getOpenCounter() {
		return openCounter.get();
	}

	public SessionCache(SqlSession session , String providerName){
		this.session = session;
		this.providerName = providerName;
	}
	
	public SqlSession openSession(){
		openCounter.addAndGet(1);
		if(logger.isDebugEnabled()){
			logger.debug(providerName + " connect session, open count = " + openCounter.get());
		}
		return session;
	}
	
	public void closeSession(){
		if(logger.isDebugEnabled()){
			logger.debug(providerName + " closing session, open count = " + openCounter.get());
		}			
		// Trace: outer open (1), inner open (2), inner commit skipped, inner close (1), outer
		// commit runs, outer close (0) closes the session.
		if(openCounter.decrementAndGet() <= 0 && session != null ){
			// Reads MyBatis's "dirty" flag on the session by reflection; true means writes were
			// neither committed nor rolled back, which is logged, but the session is closed
			// anyway.
			if(Boolean.TRUE.equals(org.apache.ibatis.reflection.MetaObject.forObject(session).getValue("dirty"))){
				logger.error(providerName + " close session with dirty status, check your code commit or rollback.");
			}
			session.close();
			if(logger.isDebugEnabled()){
				logger.debug(providerName + " session closed, open count = " + openCounter.get());
			}			
		}
	}
	
	public void commit(){
		if(logger.isDebugEnabled()){
			logger.debug(providerName + " ask for commit, open count = " + openCounter.get() + ", util open count==1 transcation will be commit");
		}			
		// At depth 2 or more the commit is left to the outermost caller.
		if(openCounter.get() == 1 && session != null ){
			session.commit();
			if(logger.isDebugEnabled()){
				logger.debug(providerName + " data committed");
			}
		}
	}
	
	public void rollback(){
		if(session != null ){
			// force=true makes MyBatis roll back even when it has recorded no writes on the
			// session.
			session.rollback(true);
			if(logger.isDebugEnabled()){
				logger.debug(providerName + " is rollback");
			}			
		}
	}
}
