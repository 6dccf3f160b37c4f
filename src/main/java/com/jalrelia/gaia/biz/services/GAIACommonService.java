/*
 * Base service for business entities, with sessions supplied by the "GAIA.biz" provider. The
 * public updateEntity runs the protected overload inside one transaction. That overload finds the
 * service's broker, skips the row update for a clean GAIAEntity, and then lets afterUpdateEntity
 * write each child list's delta entries according to their dirty state. The overridden
 * beforeRemoveEntity removes the delta entries of every child list. Child brokers are found by
 * turning the entity's class name into a broker name.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.GAIAList;
import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.AbstractCommonService;
import com.jalrelia.gaia.dal.services.SqlSessionPool;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class GAIACommonService extends AbstractCommonService {

	private static Logger logger = Logger.getLogger(GAIACommonService.class);
	
	/**
	 * The transaction commits through the provider on success. Any exception triggers a rollback
	 * and is rethrown. The session is closed in every case.
	 */
	public boolean updateEntity(BaseEntity ent) throws Exception {
		
		boolean result = false;
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			result = this.updateEntity(session, ent);
			this.getSessionProvider().commit();
		}
		catch(Exception e) {
			this.getSessionProvider().rollback();
			throw e;
		}
		finally {
			this.getSessionProvider().closeSqlSession();
		}
		return result;
	}

	protected boolean updateEntity(SqlSession session, BaseEntity ent) throws Exception {

		// The cast requires the configured broker to be a DefaultBroker. A null lookup becomes an
		// exception that names the broker.
		DefaultBroker broker = (DefaultBroker)BrokerFactory.getInstance().getBroker(session, this.getBrokerName());
		if (null == broker) {
			throw new Exception(String.format("Broker '%s' doesn't exists!", this.getBrokerName()));
		}

		this.beforeUpdateEntity(session, broker, ent);

		// ignore cleanDiry object
		if (ent instanceof GAIAEntity) {
			// A clean entity skips only its own row, so afterUpdateEntity below still writes its
			// child lists.
			if( GAIAEntity.DIRTY_CLEAN == ((GAIAEntity)ent).getDirty() ) {
				//
				// 干净的对象,不对其本身更新,只更新其内嵌的集合. 
				//
				logger.debug("ignore cleanDirty object update operation.");
			} else {
				broker.updateEntity(ent);
			}
		} else {
			broker.updateEntity(ent);
		}

		this.afterUpdateEntity(session, broker, ent);
		
		// Dirty state is reset only after the children were written, so an exception earlier
		// leaves the flag unchanged.
		if( ent instanceof GAIAEntity){
			((GAIAEntity) ent).resetDirty();
		}

		// Always true; failures surface only as exceptions.
		return true;
	}

	/**
	 * Removes the child when its dirty state is 9, updates it when the state is 2 or 0.
	 */
	protected void updateChild(Object parent, SqlSession session, GAIAEntity child) throws Exception {
		
		// A child in any dirty state other than the three handled below reaches no broker call at
		// all.
		DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, this.getEntityBrokerName(child.getClass()));
		
		if (child.getDirty() == GAIAEntity.DIRTY_DELETED) {
			logger.debug(child + ", will be removed");
			broker.removeEntity(child);

		} else if (child.getDirty() == GAIAEntity.DIRTY_MODIFIED || child.getDirty() == GAIAEntity.DIRTY_NEW) {
			logger.debug(child + ", will be updated");
			broker.updateEntity(child);
		}
	}

	/**
	 * The entity is removed whatever its dirty state.
	 */
	protected void removeChild(Object parent, SqlSession session, GAIAEntity removeOne) throws Exception{

			DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, this.getEntityBrokerName(removeOne.getClass()));
			broker.removeEntity(removeOne);
	}

	/**
	 * Maps "XxxEntity" to "XxxBroker"; returns null when the simple name has no "Entity".
	 */
	protected String getEntityBrokerName(Class<?> clazz) throws Exception {
		// lastIndexOf picks the final occurrence, so "EntityLogEntity" maps to "EntityLogBroker"
		// and "SysCodeDataEntity" to "SysCodeDataBroker".
		String entityTypeName = clazz.getSimpleName();
		
		if(entityTypeName.lastIndexOf("Entity") != -1)
			return String.format("%sBroker", entityTypeName.substring(0, entityTypeName.lastIndexOf("Entity")));
		return null;
	}

	@Override
	protected void afterUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {

		// The base hook runs before any child is written.
		super.afterUpdateEntity(session, broker, ent);
		
		if (ent instanceof GAIAEntity) {
			GAIAEntity innerEnt = (GAIAEntity) ent;
			// Null child lists are skipped, and only the entries returned by getDelta are visited.
			for (final GAIAList child : innerEnt.getGAIAChildren()) {
				if (child == null) {
					logger.debug("ignore null child");
					continue;
				}
				logger.debug("begin updating child" + child.getClass().getName());
				for (final GAIAEntity updateOne : child.getDelta()) {
						this.updateChild(ent, session, updateOne);
				}
				logger.debug("end updating child" + child.getClass().getName());
			}
		}
	}
	
	@Override
	protected void beforeRemoveEntity(SqlSession session, AbstractBroker broker, Object obj) throws Exception {
		super.beforeRemoveEntity(session, broker, obj);

		// Every delta entry of every child list is removed regardless of its dirty state; a
		// non-GAIAEntity argument such as a Map gets no cascade.
		if(obj instanceof GAIAEntity) {
			GAIAEntity innerEnt = (GAIAEntity) obj;
			for (final GAIAList child : innerEnt.getGAIAChildren()) {
					for (final GAIAEntity removeOne : child.getDelta()) {
						this.removeChild(obj, session, removeOne);
					}
			}
		}
	}
	
	public GAIACommonService(String brokerName) {
		super(brokerName);
	}

	/**
	 * The provider is queried from the pool under "GAIA.biz" on every call; subclasses obtain,
	 * commit, roll back and close sessions through it.
	 */
	public ISqlSessionProvider getSessionProvider() {
		
		return SqlSessionPool.getInstance().queryProvider("GAIA.biz");
	}


}
