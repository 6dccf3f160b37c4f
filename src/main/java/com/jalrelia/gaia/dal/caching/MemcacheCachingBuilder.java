/*
 * Holds a memcached server address and passes it to each new manager it builds. setServer returns
 * this, so calls can be chained.
 */
package com.jalrelia.gaia.dal.caching;

public class MemcacheCachingBuilder implements ICachingBuilder {

	private String server;

	public String getServer() {
		return server;
	}

	public MemcacheCachingBuilder setServer(String server) {
		this.server = server;
		return this;
	}

	@Override
	public ICachingManager<MemcacheCachingItem> buildCachingManager() {
		return new MemcacheCachingManager(server);
	}

}
