/*
 * Singleton service for feature records and role-to-feature assignments. Reads open a session, run
 * one named statement, log and rethrow any error, and close the session. getAllObjects diverts one
 * request target to a distinct module-name query. updateRoleFeatures deletes a role's assignments
 * and inserts the new ones before a single commit.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysFeaturesEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class SysFeaturesService extends GAIACommonService {

	private final static Logger logger = Logger.getLogger(SysFeaturesService.class);
	
	private static class SingletonHolder {
		private static final SysFeaturesService INSTANCE = new SysFeaturesService();
	}
	
	public static SysFeaturesService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private SysFeaturesService() {
		super("SysFeaturesBroker");
	}
	
	/**
	 * Public constructor for running the same logic against another broker name.
	 */
	public SysFeaturesService(String brokerName) {
		super(brokerName);
	}

	public List<String> getFeaturesByRole(String roleId) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("roleId", roleId);
			// Returns the matching feature values for the role.
			return session.selectList("SelectFeaturesByRoleId", parameter);
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	/*
	 * Requests with target "SelectUniqueModuleNames" return the distinct module names instead.
	 */
	@Override
	public List<?> getAllObjects(Map request) throws Exception {
		// A null request, a missing target, or any other target value falls through to the
		// inherited query.
		if(request != null && request.containsKey("target") 
				&& "SelectUniqueModuleNames".equals(request.get("target")))
			return this.getUniqueModuleNames();
		else 
			return super.getAllObjects(request);
	}

	private List<?> getUniqueModuleNames() throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			return session.selectList("SelectUniqueModuleNames");
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Replaces all feature assignments of the role with the given features.
	 */
	public boolean updateRoleFeatures(String roleId, String[] featureIds) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("roleId", roleId);
			// All of the role's existing assignments are deleted first, so an empty featureIds
			// array leaves the role with none.
			session.delete("UnassignRolesFeatures", parameter);

			for(final String featureId : featureIds) {
				// One map is reused, and featureId is overwritten on each pass. For example, role
				// r1 with [f1, f2] deletes r1's rows and then inserts (r1, f1) and (r1, f2).
				parameter.put("featureId", featureId);
				session.insert("AssignRoleToFeatures", parameter);
			}
			
			// One commit covers the delete and all inserts. A failure anywhere, including a null
			// array, rolls back every one of them.
			session.commit();
			
			// Always true; failures surface as exceptions.
			return true;
		} catch(Exception ex) {
			if(session != null)
				session.rollback();
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public List<SysFeaturesEntity> getFeaturesByUser(String userId) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("userId", userId);
			// Same statement as the two-argument overload, but the map carries no category entry.
			return session.selectList("GetFeaturesByUser", parameter);
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public List<SysFeaturesEntity> getFeaturesByUser(String userId, String featureCategory) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("userId", userId);
			// A null featureCategory still puts the key into the map, with a null value.
			parameter.put("category", featureCategory);
			
			return session.selectList("GetFeaturesByUser", parameter);
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public SysFeaturesEntity getFeatureByCode(String code) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			// Returns null when no feature has the code and throws when several do.
			return (SysFeaturesEntity) session.selectOne("SelectSysFeatureByCode", code);
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}
}
