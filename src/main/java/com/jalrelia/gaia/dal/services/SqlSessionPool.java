/*
 * Holds a process-wide registry of session providers keyed by name, reached through getInstance;
 * the holder class creates the single instance on first use. registerProvider stamps the name onto
 * the provider before storing it and replaces any provider already stored under that name.
 */
package com.jalrelia.gaia.dal.services;

import com.jalrelia.gaia.dal.intl.ISqlSessionPool;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlSessionPool implements ISqlSessionPool {

	private Map<String, ISqlSessionProvider> providers = new ConcurrentHashMap<String, ISqlSessionProvider>(); 
	
	private static class SingletonHolder{
		private static final SqlSessionPool INSTANCE = new SqlSessionPool();
	}
	
	private SqlSessionPool(){
		
	}
	
	public static SqlSessionPool getInstance(){
		return SingletonHolder.INSTANCE;
	}

	@Override
	public ISqlSessionProvider queryProvider(String name) {
		return providers.get(name);
	}

	@Override
	public void registerProvider(String name ,ISqlSessionProvider provider) {
		provider.setName(name);
		providers.put(name, provider);
	}

	public String[] getRegistryNames() {
		// Returns a snapshot array, so later registrations don't change it.
		return providers.keySet().toArray(new String[]{});
	}

}
