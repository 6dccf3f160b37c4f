/*
 * Cache entry that is itself a BSON Document, so it can be written directly to a MongoDB
 * collection. The key, serialized payload, stamp and lifetime sit under fixed field names. The
 * entry counts as expired only when a positive lifetime has passed since the stamp.
 */
package com.jalrelia.gaia.dal.caching;

import java.io.Serializable;
import java.util.Date;

import org.bson.Document;
import org.bson.types.Binary;
import org.springframework.util.SerializationUtils;

public class MongoCachingItem extends Document implements ICachingItem, Serializable {

	private static final long serialVersionUID = -1402450444084311167L;
	public static final String KEY = "_name_";
	public static final String DATA = "_data_";
	public static final String STAMP = "_stamp_";
	public static final String EXPIRED = "_expired_";

	public MongoCachingItem(String name) {
		setName(name);
	}

	public String getName() {
		// Throws NullPointerException if the key field is absent.
		return this.get(KEY).toString();
	}

	public void setName(String key) {
		this.put(KEY, key);
	}

	@Override
	public void setData(Object obj) {
		// BSON只能保存文档与基本类型，缓存的对象（如字典）以Java序列化后的字节保存
		this.put(DATA, new Binary(SerializationUtils.serialize(obj)));
	}

	@Override
	public Object getData() {
		Object data = this.get(DATA);
		// Documents read back hold a Binary, which is deserialized here. Any other value is
		// returned unchanged.
		return data instanceof Binary ? SerializationUtils.deserialize(((Binary) data).getData()) : data;
	}

	@Override
	public boolean isExpired() {
		// Example: a stamp at 1,000,000 ms with a lifetime of 60 gives a deadline of 1,060,000 ms.
		// The 1000L keeps the multiplication in long arithmetic.
		return getInteger(EXPIRED, 0) > 0 && getDate(STAMP).getTime() + getInteger(EXPIRED) * 1000L < new Date().getTime();
	}

	@Override
	public String getKey() {
		return this.getName();
	}

	@Override
	public void setExpired(int cachingTime) {
		this.put(STAMP, new Date());
		this.put(EXPIRED, cachingTime);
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
