/*
 * Key-addressed store of cache items. Items are built by the manager, filled, stored, and later
 * looked up by the same key.
 */
package com.jalrelia.gaia.dal.caching;

public interface ICachingManager<T extends ICachingItem> {

	public T buildCaching(String key);

	public T getCaching(String key);

	public void putCaching(T caching);

	public void remove(String key);

	public boolean containsCache(String key);

	public void clear();

	public long getCount();
}
