package com.jalrelia.gaia.dal.brokers;

import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 数据操作基类
 */
public abstract class AbstractBroker {
	/**
	 * Each thread sees only the session it set, so a broker used from another thread has no
	 * session there.
	 */
	private ThreadLocal<SqlSession> sqlSession = new ThreadLocal<SqlSession>();
    /**
     * Broker设置
     */
    private BrokerInfo brokerInfo = null;

    /**
     * 更新实体，判断是新的就插入，否则更新
     * @param ent 实体
     * @throws Exception
     */
    public Boolean updateEntity(BaseEntity ent) throws Exception {
    	// A null entity writes nothing and reports false.
    	if (ent == null) {
    		return false;
    	}
        if (ent.isNewOne())
            return insertObject(getDefaultInsertId(), ent);
        else
            return updateObject(getDefaultUpdateId(), ent);
    }

    /**
     * 更新数组实体
     * @param entities
     * @throws Exception
     */
    public void updateEntities(BaseEntity[] entities) throws Exception {
    	// Unlike updateEntity, a null array throws rather than returning false.
    	if (null == entities)
    		throw new Exception("argument entities is null");
    	
        // Per-entity results are dropped; only an exception stops the loop, and entities before it
        // stay written.
        for (BaseEntity ent : entities) {
            // A null element throws NullPointerException here.
            if (ent.isNewOne())
                insertObject(getDefaultInsertId(), ent);
            else
                updateObject(getDefaultUpdateId(), ent);
        }
    }

    /**
     * 删除实体
     * @param ent 实体对象
     * @throws Exception
     */
    public Boolean removeEntity(BaseEntity ent) throws Exception {
    	if (ent == null) {
    		return false;
    	}
        // Only the id reaches the delete statement, not the whole entity.
        return deleteObject(getDefaultDeleteId(), ent.getId());
    }

    /**
     * 删除实体
     * @param map 参数
     * @throws Exception
     */
    public Boolean removeEntity(Map map) throws Exception {
        return deleteObject(getDefaultDeleteId(), map);
    }

    /**
     * 删除实体
     * @param deleteId delete statement id
     * @param map 参数
     * @throws Exception
     */
    public Boolean removeEntity(String deleteId, Map map) throws Exception {
        return deleteObject(deleteId, map);
    }

    /**
     * 获得实体
     * @param obj 查询参数
     */
    public BaseEntity getEntity(Object obj) throws Exception {
        // Throws ClassCastException if the statement returns something other than a BaseEntity.
        return (BaseEntity) getObject(getDefaultSelectEntityId(), obj);
    }

    /**
     * 取得实体集合
     * @param map 参数
     * @return 实体集合
     * @throws Exception
     */
    public List getEntities(Map map) throws Exception {
        return getObjects(getDefaultSelectId(), map);
    }

    /**
     * 取得实体集合
     * @param SelectId 查询Id
     * @param map 参数
     * @return 实体集合
     * @throws Exception
     */
    public List getEntities(String SelectId, Map map) throws Exception {
        return getObjects(SelectId, map);
    }

    /**
     * 得到默认的查询ID
     * @return 默认的实体查询ID
     */
    protected abstract String getDefaultSelectId();
    
    /**
     * 得到默认的单个实体查询ID
     * @return 默认的实体查询ID
     */
    protected abstract String getDefaultSelectEntityId();

    /**
     * 得到默认的插入ID
     * @return 默认的实体插入ID
     */
    protected abstract String getDefaultInsertId();

    /**
     * 得到默认的更新ID
     * @return 默认的实体更新ID
     */
    protected abstract String getDefaultUpdateId();

    /**
     * 得到默认的删除ID
     * @return 默认的实体删除ID
     */
    protected abstract String getDefaultDeleteId();

    /**
     * 插入对象
     * @param insertId 插入Id
     * @param obj  对象
     */
    protected abstract Boolean insertObject(String insertId, BaseEntity obj) throws Exception;

    /**
     * 更新对象
     * @param updateId 更新Id
     * @param obj  对象
     */
    protected abstract Boolean updateObject(String updateId, BaseEntity obj) throws Exception;

    /**
     * 删除对象
     * @param deleteId 删除Id
     * @param objectid 删除参数
     */
    protected abstract Boolean deleteObject(String deleteId, Object objectid) throws Exception;

    /**
     * 获得对象
     * @param selectId 查询Id
     * @param objectid 对象
     */
    protected abstract Object getObject(String selectId, Object objectid) throws Exception;

    /**
     * 获得对象集合
     * @param selectId 查询Id
     * @param map 参数
     */
    protected abstract List getObjects(String selectId, Map map) throws Exception;
    
    /**
     * 当前SqlSession
     */
    public SqlSession getSqlSession() throws NullPointerException {
        // Returns null on a thread that never called setSqlSession; nothing is thrown.
        return sqlSession.get();
    }

    public void setSqlSession(SqlSession sqlSession) {
        // Binds the session for the calling thread only.
        this.sqlSession.set(sqlSession);
    }

    public BrokerInfo getBrokerInfo() {
        return brokerInfo;
    }

    public void setBrokerInfo(BrokerInfo brokerInfo) {
        this.brokerInfo = brokerInfo;
    }
}
