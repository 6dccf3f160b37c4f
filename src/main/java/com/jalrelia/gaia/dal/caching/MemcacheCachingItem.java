/*
 * Serializable cache entry meant to be stored whole in memcached, holding any object with a
 * lifetime in seconds. The lifetime is counted from the last stamp, and setExpired resets that
 * stamp, so the lifetime restarts on each call. Zero or a negative value means no expiry.
 */
package com.jalrelia.gaia.dal.caching;

import com.jalrelia.util.date.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class MemcacheCachingItem implements ICachingItem, Serializable {

	private static final long serialVersionUID = -1855598405381837900L;
	private String name;
	private Object obj;
	private int cachingTime;
	private Date stamp;

	public MemcacheCachingItem(String name) {
		this.name = name;
		this.stamp = new Date();
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public void setData(Object obj) {
		this.obj = obj;
	}

	@Override
	public Object getData() {
		return obj;
	}

	@Override
	public boolean isExpired() {
		if (cachingTime <= 0) {
			return false;
		}
		Calendar calStamp = Calendar.getInstance();
		calStamp.setTime(stamp);
		calStamp.add(Calendar.SECOND, cachingTime);

		return DateUtil.isBefore(calStamp.getTime(), new Date());
	}

	@Override
	public void setExpired(int cachingTime) {
		this.stamp = new Date();
		this.cachingTime = cachingTime;
	}

	@Override
	public int getExpired() {
		return cachingTime;
	}

	@Override
	public int timeToLive() {
		if (cachingTime <= 0) {
			return 0;
		}
		// Remaining seconds: a stamp at 100s, a 30s lifetime and a read at 120s give 10. The
		// result is negative after expiry.
		return (int) (stamp.getTime() / 1000) + cachingTime - (int) (new Date().getTime() / 1000);
	}

}
