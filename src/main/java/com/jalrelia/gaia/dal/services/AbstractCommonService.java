/*
 * Provides a base for data services that run each operation through a broker looked up by the name
 * given to the constructor. Each public method takes a session from getSessionProvider, asks
 * BrokerFactory for the broker bound to that session and name, runs the work, and closes the
 * session in a finally block. Writing methods put the broker call between before and after hooks
 * that subclasses may override, commit on success, and on any exception roll back and rethrow.
 * Reading methods neither commit nor roll back. Commit, rollback and close are sent to the
 * provider rather than to the local session variable.
 */
package com.jalrelia.gaia.dal.services;

import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.utils.IServiceNotify;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 定义通用的服务类抽象
 */
public abstract class AbstractCommonService{

	public String getBrokerName() {
		return brokerName;
	}
	/**
	 * Key passed to BrokerFactory.getBroker; set once by the constructor and never changed here.
	 */
	private String brokerName ;
	
	public AbstractCommonService(String name ){
		brokerName = name;
	}
	/**
	 * 获取到当前服务使用的provider信息
	 */
	abstract public ISqlSessionProvider getSessionProvider();
	/**
	 * 使用指定的会话获得简单的Broker对象
	 * @param session 不能传入null或非法会话
	 * @throws Exception
	 */
	public DefaultBroker getDefaultBroker(SqlSession session) throws Exception{
		// Unlike the other methods, this neither opens nor closes a session and does not check the
		// result for null, so the caller owns the session; a broker that is not a DefaultBroker
		// fails the cast with ClassCastException.
		return ((DefaultBroker)BrokerFactory.getInstance().getBroker(session, brokerName));
	}

	/**
	 * 保存数据
	 */
	public boolean updateEntity(BaseEntity ent) throws Exception {
		return updateEntity( ent , null);
	}
	
	/**
	 * Runs beforeUpdateEntity, the broker update, the optional notify callback and
	 * afterUpdateEntity before committing, so true comes back only after commit returns; an
	 * exception from any step, including commit, leads to rollback and is rethrown.
	 */
	public boolean updateEntity(BaseEntity ent , IServiceNotify notify) throws Exception {
		boolean ret = false;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			// A missing broker goes through the same rollback-and-rethrow path as a failed update.
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			
			beforeUpdateEntity( session , broker ,  ent );
			
			broker.updateEntity(ent);
			// notify runs after the write but before commit, so an exception it throws causes the
			// update to be rolled back.
			if(null != notify){
				notify.onUpdate(ent);
			}
			ret = true;
			
			afterUpdateEntity( session , broker ,  ent );
			
			getSessionProvider().commit();
		}catch(Exception ex){
			getSessionProvider().rollback();
			throw ex;
		}finally{
			// Runs on success and on failure, so each getSqlSession above is matched by one
			// closeSqlSession even when an exception propagates.
			getSessionProvider().closeSqlSession();
		}
		return ret;
	}
	
	/**
	 * 删除数据
	 * @throws Exception 
	 */
	public boolean removeEntity(BaseEntity obj) throws Exception{
		boolean ret = false;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			// The hooks get the entity itself as their key argument.
			beforeRemoveEntity(session , broker , obj) ;
			
			broker.removeEntity(obj);
			
			afterRemoveEntity(session , broker , obj) ;
			
			ret= true;
			getSessionProvider().commit();
		}catch(Exception ex){
			getSessionProvider().rollback();
			throw ex;		
		}finally{
			getSessionProvider().closeSqlSession();
		}
		return ret;
	}

	/**
	 * 删除数据
	 * 
	 * @param request
	 * @throws Exception 
	 */
	public boolean removeEntity(Map request) throws Exception{
		boolean ret = false;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			// The request map is handed unchanged to both hooks as their key and to
			// broker.removeEntity(Map).
			beforeRemoveEntity(session , broker , request);			
			broker.removeEntity(request);			
			ret = true;
			afterRemoveEntity(session , broker , request );
			
			getSessionProvider().commit();
		}catch(Exception ex){
			getSessionProvider().rollback();
			throw ex;
		}finally{
			getSessionProvider().closeSqlSession();
		}
		return ret;
	}

	/**
	 * 获得数据,根据指定的主键
	 * 
	 * @param key pk or id value	 
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public Object getEntity(Object key) throws Exception {
		// A read: nothing is committed or rolled back, and the session is still closed in finally.
		Object ent = null;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			Map<String, Object> request = null ;
			// A Map key is used as the query parameters as is; any other value is stored under
			// both "pk" and "id", so key 42 becomes {pk=42, id=42}.
			if(key instanceof Map){
				request = (Map<String, Object>)key ;
			}else{
				request = new HashMap<String, Object>();
				request.put("pk", key);
				request.put("id", key);
			}
			
			ent = broker.getEntity(request);
		}catch(Exception ex){
			throw ex;
		}finally{
			getSessionProvider().closeSqlSession();
		}
		
		return ent;
	}

	/**
	 * 获得数据,根据指定的提交信息
	 * 
	 * @param request			 
	 * @throws Exception 
	 */
	public Object getEntityByRequest(Map request) throws Exception {
		Object ent = null;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			ent = broker.getEntity(request);
		}catch(Exception ex){
			throw ex;
		}finally{
			getSessionProvider().closeSqlSession();
		}
		return ent;
	}
		

	/**
	 * 删除多条记录
	 *  
	 * @param objects
	 * @return 删除成功返回true
	 */
	public boolean removeEntities(Object[] objects) throws Exception {		
		boolean ret = false;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}			
			// All removals share one commit: if any element's hook or removal throws, including
			// ClassCastException for an element that is not a BaseEntity, rollback is called and
			// nothing is committed. An empty array commits and returns true; a null array throws
			// NullPointerException, which is rolled back and rethrown.
			for(Object o : objects ){
				beforeRemoveEntity(session , broker , o);				
				broker.removeEntity((BaseEntity)o);				
				afterRemoveEntity(session , broker , o );
			}
			ret = true;
			getSessionProvider().commit();
		}catch(Exception ex){
			getSessionProvider().rollback();
			throw ex;
		}finally{
			getSessionProvider().closeSqlSession();
		}
		return ret;
	}
	

	
	/**
	 * 获得错误代码，当前总是返回0
	 */
	public int getLastError(){
		return 0;
	}
	
	/**
	 * 获得所有的对象
	 * @throws Exception 
	 */
	public List<?> getAllObjects(Map request) throws Exception{
		List<?> ret = null;
		SqlSession session = null;
		try{
			session = getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, brokerName);
			if(null == broker){
				throw new Exception( String.format("Broker '%s' doesn't exists!" , brokerName));
			}
			// The list is returned as the broker produced it, after the session has been closed
			// and without a commit.
			ret = broker.getEntities(request);
		}catch(Exception ex){
			throw ex;
		}finally{
			getSessionProvider().closeSqlSession();
		}
		return ret;
	}
	
	/**
	 * 更新、删除前后的扩展点，子类可以覆盖
	 * @throws Exception 
	 */
	protected void beforeUpdateEntity(SqlSession session,AbstractBroker broker, BaseEntity ent) throws Exception {		
	}
	
	/**
	 * Called inside the same try block as the write and before commit, so an exception thrown here
	 * causes the write to be rolled back.
	 */
	protected void afterUpdateEntity(SqlSession session,AbstractBroker broker, BaseEntity ent) throws Exception {
		
	}
	
	/**
	 * key is the BaseEntity, the Map request or the array element, depending on which remove
	 * method calls it.
	 */
	protected void beforeRemoveEntity(SqlSession session,AbstractBroker broker, Object key) throws Exception {
		
	}
	
	protected void afterRemoveEntity(SqlSession session,AbstractBroker broker, Object key) throws Exception {
				
	}
	
	
	/**
	 * Walks the cause chain and returns the first SQLException, the throwable itself included;
	 * returns null when the chain ends without one.
	 */
	public static SQLException findSQLException(Throwable throwable) {
	    if (throwable == null) {
	      return null;
	    } else if (throwable instanceof SQLException) {
	      return (SQLException) throwable;
	    } else {
	      return findSQLException(throwable.getCause());
	    }
	  }

}
