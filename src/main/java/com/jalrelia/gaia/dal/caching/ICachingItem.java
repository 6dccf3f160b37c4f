/*
 * One cached entry: a key, its payload, and an expiry lifetime.
 */
package com.jalrelia.gaia.dal.caching;

public interface ICachingItem<T> {
	public String getKey();

	public void setData(T data);

	public T getData();

	public boolean isExpired();

	public void setExpired(int cachingTime);

	public int getExpired();

	public int timeToLive();
}
