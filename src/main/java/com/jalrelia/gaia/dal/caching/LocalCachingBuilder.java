/*
 * Returns a new in-process cache manager on every call, so separate managers share no entries.
 */
package com.jalrelia.gaia.dal.caching;

public class LocalCachingBuilder implements ICachingBuilder {

	@Override
	public ICachingManager<LocalCachingItem> buildCachingManager() {
		return new LocalCachingManager();
	}

}
