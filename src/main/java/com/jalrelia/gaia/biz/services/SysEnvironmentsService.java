/*
 * Singleton service that reads environment variables by name through the inherited getEntity,
 * caching hits for a short time. Any update or removal through this service empties the cache.
 * Changes made outside this instance can stay invisible until their cached entry expires.
 */
package com.jalrelia.gaia.biz.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jalrelia.gaia.biz.entities.SysEnvironmentsEntity;
import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

public class SysEnvironmentsService extends GAIACommonService {

	/**
	 * Entries expire 30 seconds after being written. Once more than 200 entries are held, Caffeine
	 * evicts some to stay within the bound.
	 */
	private final Cache<String, SysEnvironmentsEntity> variablesCache 
		= Caffeine.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS)
								.maximumSize(200)
								.build();
	
	private static class SingletonHolder{
		private static final SysEnvironmentsService INSTANCE = new SysEnvironmentsService();
	}
	
	private SysEnvironmentsService() {
		super("SysEnvironmentsBroker");
	}

	public static SysEnvironmentsService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * get SysEnvironmentsEntity within cache(服务器默认隔 30秒刷新缓存,没有强制保证同步).
	 * @param varName variable name to requested.
	 * @return 配置对象
	 * @throws Exception
	 */
	public SysEnvironmentsEntity getSysEnvironment(String varName) throws Exception {
		SysEnvironmentsEntity var = variablesCache.getIfPresent(varName);
		if(var != null) {
			return var;
		}

		Map<String, String> map = new HashMap<>();
		map.put("varName", varName);
		// The variable name is sent as {varName=...}. A missing variable is not cached, so each
		// lookup for it queries the database again.
		SysEnvironmentsEntity see = (SysEnvironmentsEntity)this.getEntity(map);
		if(see != null) {
			variablesCache.put(varName, see);
		}
		
        return see;
	}
	
	@Override
	protected void afterRemoveEntity(SqlSession session, AbstractBroker broker, Object obj) throws Exception {
		super.afterRemoveEntity(session, broker, obj);
		// The whole cache is cleared because the removal argument need not carry a variable name.
		variablesCache.invalidateAll();
	}
	
	@Override
	protected void afterUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {
		super.afterUpdateEntity(session, broker, ent);
		// The cache is cleared only after the base hook and child writes have finished.
		variablesCache.invalidateAll();
	}
	
}
