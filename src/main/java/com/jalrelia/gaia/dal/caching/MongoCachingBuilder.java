/*
 * A fluent builder that turns a database name and a host string into a MongoCachingManager,
 * splitting an optional port off the host.
 */
package com.jalrelia.gaia.dal.caching;

/**
 * MongoDB缓存构造器，host为“主机”或“主机:端口”（mongodb.server），默认端口27017
 */
public class MongoCachingBuilder implements ICachingBuilder {

	public static final int DEFAULT_PORT = 27017;
	public static final String DEFAULT_HOST = "localhost";

	private String dbName;
	private String host;

	public String getDbName() {
		return dbName;
	}

	/**
	 * Returns this so calls chain; dbName is passed to the manager unchecked, including null.
	 */
	public MongoCachingBuilder setDbName(String dbName) {
		this.dbName = dbName;
		return this;
	}

	public String getHost() {
		return host;
	}

	public MongoCachingBuilder setHost(String host) {
		this.host = host;
		return this;
	}

	@Override
	public ICachingManager<MongoCachingItem> buildCachingManager() {
		// Worked example: a null or blank host gives localhost:27017, "db1:27018" splits into db1
		// and 27018, and "db1" keeps port 27017.
		String serverHost = DEFAULT_HOST;
		int port = DEFAULT_PORT;
		if (null != host && host.trim().length() > 0) {
			serverHost = host.trim();
			int colon = serverHost.lastIndexOf(':');
			// 只有一个冒号时才是“主机:端口”（不处理IPv6地址）
			if (colon > 0 && colon == serverHost.indexOf(':')) {
				// A non-numeric port such as "db1:abc", or an empty one such as "db1:", makes
				// parseInt throw NumberFormatException.
				port = Integer.parseInt(serverHost.substring(colon + 1).trim());
				serverHost = serverHost.substring(0, colon).trim();
			}
		}
		return new MongoCachingManager(serverHost, port, dbName);
	}

}
