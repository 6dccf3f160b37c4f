package com.jalrelia.gaia.dal.caching;

import java.io.Serializable;

import org.bson.Document;

public class MongoCachingItem extends Document implements ICachingItem, Serializable {

	private static final long serialVersionUID = -1402450444084311167L;
	public static final String KEY = "_name_";
	public static final String DATA = "_data_";

	public MongoCachingItem(String name) {
		setName(name);
	}

	public String getName() {
		return this.get(KEY).toString();
	}

	public void setName(String key) {
		this.put(KEY, key);
	}

	@Override
	public void setData(Object obj) {
		this.put(DATA, obj);
	}

	@Override
	public Object getData() {
		return this.get(DATA);
	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public String getKey() {
		return this.getName();
	}

	@Override
	public void setExpired(int cachingTime) {
	}

	@Override
	public int getExpired() {
		return 0;
	}

	@Override
	public int timeToLive() {

		return 0;
	}

}
