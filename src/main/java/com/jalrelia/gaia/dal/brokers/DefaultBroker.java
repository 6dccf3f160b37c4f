/*
 * Implements AbstractBroker's primitives by passing each statement id and parameter to the bound
 * SqlSession, taking its default ids from the attached BrokerInfo. Each operation logs the id,
 * logs and rethrows any failure, and returns true whenever the session call returns, whatever the
 * row count.
 */
package com.jalrelia.gaia.dal.brokers;

import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 默认Broker，提供通用的操作接口
 */
public class DefaultBroker extends AbstractBroker {
    private static Logger logger = Logger.getLogger(DefaultBroker.class);

    protected Boolean deleteObject(String deleteId, Object objectid) throws Exception {
        try {
            logger.debug("deleteId:" + deleteId);
            getSqlSession().delete(deleteId, objectid);

            return true;
	    } catch(Exception ex) {
            logger.error(ex);
		    throw ex;
	    }
    }

    protected Object getObject(String selectId, Object objectid) throws Exception {
	    try {
           logger.debug("selectOneId:" + selectId);

           return getSqlSession().selectOne(selectId, objectid);
	    } catch(Exception ex){
		    logger.error(ex);
            throw ex;
	    }
    }

    protected List getObjects(String selectId, Map map) throws Exception {
	    try  {
            logger.debug("selectListId:" + selectId);
            // Only the list query checks for a missing session up front; the session is null on
            // any thread other than the one that bound it.
            if (getSqlSession() == null)
                throw new Exception("Session is null!!!!");

            return getSqlSession().selectList(selectId, map);
	    } catch(Exception ex){
            logger.error(ex);
		    throw ex;
	    }
    }

    protected Boolean insertObject(String insertId, BaseEntity obj) throws Exception {
	    try  {
            logger.debug("insertId:" + insertId);
            // The flag changes only after the insert returns. A failed insert leaves the entity
            // new, so updateEntity will insert it again; a successful one makes the next
            // updateEntity run an update.
            getSqlSession().insert(insertId, obj);
            // mark the entity as no longer new
            obj.setNewFlag(BaseEntity.oldRecord);

            return true;
	    } catch(Exception ex){
            logger.error(ex);
            throw ex;
	    }
    }

    protected Boolean updateObject(String updateId, BaseEntity obj) throws Exception {
        try {
            logger.debug("updateId:" + updateId);
            getSqlSession().update(updateId, obj);

            return true;
        } catch(Exception ex){
            logger.error(ex);
            throw ex;
        }
    }

    protected String getDefaultDeleteId() {
        // Looked up on every call, so changes to the BrokerInfo reach existing brokers, and an
        // unset key yields a null statement id.
        return getBrokerInfo().getDefaultStatement(BrokerConstants.DEFAULT_DELETE_ID);
    }

    protected String getDefaultInsertId() {
        return getBrokerInfo().getDefaultStatement(BrokerConstants.DEFAULT_INSERT_ID);
    }

    protected String getDefaultSelectEntityId() {
        return getBrokerInfo().getDefaultStatement(BrokerConstants.DEFAULT_SELECTENTITY_ID);
    }

    protected String getDefaultSelectId() {
        return getBrokerInfo().getDefaultStatement(BrokerConstants.DEFAULT_SELECT_ID);
    }

    protected String getDefaultUpdateId() {
        return getBrokerInfo().getDefaultStatement(BrokerConstants.DEFAULT_UPDATE_ID);
    }
}
