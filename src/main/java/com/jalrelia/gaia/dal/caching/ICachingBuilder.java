/*
 * Creates a cache manager, so callers can choose a backend by vendor.
 */
package com.jalrelia.gaia.dal.caching;

public interface ICachingBuilder {
	public ICachingManager buildCachingManager();
}
