/*
 * Stores cache items in memcached through one client shared by every instance. Each constructor
 * call configures and initializes the library's global socket pool. Items travel as serialized
 * objects, expiry is checked on this side after each get, and an expired item is deleted at that
 * point. getCount sums the item counts reported by each server.
 */
package com.jalrelia.gaia.dal.caching;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.util.Map;

import org.apache.log4j.Logger;

public class MemcacheCachingManager implements ICachingManager<MemcacheCachingItem> {

	private final Logger logger = Logger.getLogger(MemcacheCachingManager.class);

	/**
	 * This client is static, so every manager uses the same one.
	 */
	private static MemCachedClient cachedClient = new MemCachedClient();

	public MemcacheCachingManager(String server) {
		// 服务器列表及其权重
		SockIOPool pool = SockIOPool.getInstance();

		String[] servers = { server };
		// A single server with weight 3. With only one server, every key goes to it, so the weight
		// does not change where keys land.
		Integer[] weights = { 3 };

		// 设置服务器信息
		pool.setServers(servers);
		pool.setWeights(weights);

		// 设置初始连接数、最小连接数、最大连接数、最大空闲时间、维护线程休眠时间
		pool.setInitConn(10);
		pool.setMinConn(10);
		pool.setMaxConn(1000);
		pool.setMaxIdle(1000 * 60 * 60);
		pool.setMaintSleep(60);

		// 设置TCP参数，连接超时
		pool.setNagle(false);
		pool.setSocketTO(60);
		pool.setSocketConnectTO(0);

		// 初始化连接池
		pool.initialize();

	}

	@Override
	public MemcacheCachingItem buildCaching(String key) {
		return new MemcacheCachingItem(key);
	}

	@Override
	public MemcacheCachingItem getCaching(String key) {
		// Values under this key must have been stored as MemcacheCachingItem, or the cast throws
		// ClassCastException.
		MemcacheCachingItem item = (MemcacheCachingItem) cachedClient.get(key);
		if (null != item && item.isExpired()) {
			remove(key);
			item = null;
		}
		return item;
	}

	@Override
	public void putCaching(MemcacheCachingItem caching) {
		boolean succeed = cachedClient.set(caching.getKey(), caching);
		if (!succeed) {
			logger.error("memcached set key:" + caching.getKey() + " failed with value:" + caching);
		}
	}

	@Override
	public void remove(String key) {
		cachedClient.delete(key);
	}

	@Override
	public boolean containsCache(String key) {
		return null != getCaching(key);
	}

	@Override
	public void clear() {
		logger.fatal("clear memcached buffer.");
		cachedClient.flushAll();
	}

	@Override
	public long getCount() {
		long count = 0;
		for (Map<String, String> stats : cachedClient.stats().values()) {
			// curr_items is memcached's per-server count of stored items. The count includes items
			// this class would treat as expired but has not yet read.
			count += Long.parseLong(stats.get("curr_items").trim());
		}
		return count;
	}

}
