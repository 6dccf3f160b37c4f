/*
 * Builds a table of cache builders keyed by vendor name from a Properties object and returns one
 * on request. The local builder is always registered. The MongoDB and memcache builders are added
 * only when their "enabled" property is true, and their server and database settings are read
 * once, here in the constructor.
 */
package com.jalrelia.gaia.dal.caching;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CachingFactory {

	private static final Logger logger = Logger.getLogger(CachingFactory.class);

	/**
	 * Maps vendor name to builder. It is filled only in the constructor, so later lookups see a
	 * fixed set.
	 */
	private Map<String, ICachingBuilder> builders = new HashMap<String, ICachingBuilder>();

	public final static String CACHE_VENDOR_LOCAL = "local";
	public final static String CACHE_VENDOR_MONGODB = "mongodb";
	public final static String CACHE_VENDOR_MEMCACHE = "memcache";

	public CachingFactory(Properties prop) {
		builders.put(CACHE_VENDOR_LOCAL, new LocalCachingBuilder());
		if (logger.isDebugEnabled()) {
			logger.debug("caching vendor [" + CACHE_VENDOR_LOCAL + "] is loading.");
		}

		// Boolean.valueOf is true only for "true", ignoring case. A missing key falls back to
		// "false", and values such as "yes" or "1" also leave the vendor out.
		if (Boolean.valueOf(prop.getProperty("mongodb.enabled", "false"))) {
			if (logger.isDebugEnabled()) {
				logger.debug("caching vendor [" + CACHE_VENDOR_MONGODB + "] is loading.");
			}

			MongoCachingBuilder mongoBuilder = new MongoCachingBuilder();
			mongoBuilder.setDbName(prop.getProperty("mongodb.dbname"));
			mongoBuilder.setHost(prop.getProperty("mongodb.server"));
			builders.put(CACHE_VENDOR_MONGODB, mongoBuilder);
		}
		if (Boolean.valueOf(prop.getProperty("memcache.enabled", "false"))) {
			if (logger.isDebugEnabled()) {
				logger.debug("caching vendor [" + CACHE_VENDOR_MEMCACHE + "] is loading.");
			}
			MemcacheCachingBuilder builder = new MemcacheCachingBuilder();
			builder.setServer(prop.getProperty("memcache.server"));
			builders.put(CACHE_VENDOR_MEMCACHE, builder);
		}
	}

	/**
	 * An unknown vendor, a null vendor, or one whose enabled flag was off gets the local builder
	 * instead of null.
	 */
	public ICachingBuilder findBuilder(String vendor) {
		if (builders.containsKey(vendor)) {
			logger.info("current caching.vendor is :" + vendor);
			return builders.get(vendor);
		} else {
			logger.info("caching.vendor:" + vendor + " is NOT FOUND, will return [" + CACHE_VENDOR_LOCAL
					+ "] caching build!");
			return builders.get(CACHE_VENDOR_LOCAL);
		}
	}

}
