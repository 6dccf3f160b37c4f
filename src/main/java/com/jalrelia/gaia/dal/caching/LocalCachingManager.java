/*
 * Keeps cache items in a synchronized HashMap owned by this manager instance. Expired items are
 * dropped lazily when read, not on a timer, so they still count toward getCount until a read
 * removes them.
 */
package com.jalrelia.gaia.dal.caching;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalCachingManager implements ICachingManager<LocalCachingItem> {

	private Map<String, LocalCachingItem> cachedItems = Collections.synchronizedMap(new HashMap<String, LocalCachingItem>());
	
	@Override
	public LocalCachingItem buildCaching(String key) {
		return new LocalCachingItem(key);
	}

	@Override
	public LocalCachingItem getCaching(String key) {
		if (cachedItems.containsKey(key)) {
			LocalCachingItem item = cachedItems.get(key);
			// An expired item is deleted as it is read, so containsCache also purges it.
			if (item.isExpired()) {
				remove(item.getKey());
				return null;
			} else {
				return item;
			}
		} else {
			return null;
		}
	}

	@Override
	public void putCaching(LocalCachingItem caching) {
		cachedItems.put(caching.getKey(), caching);
	}

	@Override
	public void remove(String key) {
		cachedItems.remove(key);
	}

	@Override
	public boolean containsCache(String key) {
		return null != getCaching(key);
	}

	@Override
	public void clear() {
		cachedItems.clear();
	}

	@Override
	public long getCount() {
		return cachedItems.size();
	}

}
