/*
 * Gives each thread its own SessionCache, created on first use from the factory that the subclass
 * builds in buildFactory. getSqlSession and closeSqlSession must come in matching pairs: each get
 * raises the thread's open count and each close lowers it. At zero the cache is dropped, so the
 * next get opens a new session. commit and rollback go to the thread's cache.
 */
package com.jalrelia.gaia.dal.session;

import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;

import java.util.Properties;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * 建立线程安全的数据提供者，此类是抽象的子类，继承此类可以获得线程安全的数据提供
 *
 */
public abstract class ThreadSafetySessionProvider implements ISqlSessionProvider {

	/**
	 * 每个线程各自持有的会话缓存
	 */
	private  ThreadLocal<SessionCache> threadLocal = new ThreadLocal<SessionCache>();
	
	private final SqlSessionFactory factory;
	
	/**
	 * Passed to each new SessionCache for its log messages; set through setName, which
	 * SqlSessionPool.registerProvider calls.
	 */
	private String name;
	
	public ThreadSafetySessionProvider(Properties prop){
		// buildFactory runs from this constructor before subclass field initialisers have run, so
		// an override may rely only on prop.
		factory = buildFactory(prop);
	}
	
	public SqlSessionFactory getFactory() {
		return factory;
	}
	
	@Override
	public SqlSession getSqlSession(ExecutorType execType) {
		// The executor type takes effect only when this thread has no cache yet; a nested call
		// reuses the existing session whatever type it asks for.
		if(threadLocal.get() == null){
			threadLocal.set(new SessionCache(factory.openSession(execType), name));
		}
		return threadLocal.get().openSession();
	}
	
	public SqlSession getSqlSession() {
		if(threadLocal.get() == null){
			threadLocal.set(new SessionCache(factory.openSession(), name));			
		}
		return threadLocal.get().openSession();
	}

	public void closeSqlSession() {
		if(threadLocal.get() != null){
			threadLocal.get().closeSession();
			// Dropping the entry keeps a later get on this thread from returning the session that
			// was just closed.
			if(threadLocal.get().getOpenCounter() <= 0){
				threadLocal.remove();
			}			
		}
	}
	
	public void commit()throws Exception {
		threadLocal.get().commit();
	}
	
	public void rollback() throws Exception{
		if(null != threadLocal.get()){
			threadLocal.get().rollback();
		}
	}
	
	/** 获得打开session的次数 */
	public int getOpenCounter(){
		return threadLocal.get().getOpenCounter();
	}
	
	public String name(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	protected abstract SqlSessionFactory buildFactory(Properties prop);
}
