/*
 * Keeps cache items as documents in the "cachings" collection of one MongoDB database, using a
 * client created in the constructor. Entries are looked up, replaced and deleted by their key
 * field. An expired entry found on read is deleted from the collection, and null is returned.
 */
package com.jalrelia.gaia.dal.caching;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.FindOneAndReplaceOptions;

import org.bson.Document;

public class MongoCachingManager implements ICachingManager<MongoCachingItem> {

	private MongoClient client;
	private MongoDatabase database;
	private String dbName = "nobady";

	public MongoCachingManager(String host, int port, String dbName) {
		this.dbName = dbName;
		this.client = new MongoClient(host, port);
		this.database = client.getDatabase(dbName);

	}

	public String getDBName() {
		return dbName;
	}

	@Override
	public MongoCachingItem getCaching(String key) {
		// 集合中读出的是Document，复制到缓存项中；过期的缓存项删除之
		Document doc = database.getCollection("cachings").find(new Document(MongoCachingItem.KEY, key)).first();
		if (null == doc) {
			return null;
		}
		MongoCachingItem item = new MongoCachingItem(key);
		// Copying every field, including the stored stamp and lifetime, restores the entry so that
		// isExpired sees the persisted values.
		item.putAll(doc);
		if (item.isExpired()) {
			remove(key);
			return null;
		}
		return item;

	}

	@Override
	public void putCaching(MongoCachingItem caching) {
		// The upsert replaces an existing document with the same key or inserts a new one, so
		// storing a key twice keeps one document, not two.
		database.getCollection("cachings").findOneAndReplace(new Document(MongoCachingItem.KEY, caching.getKey()), caching,
				new FindOneAndReplaceOptions().upsert(true));
	}

	@Override
	public void remove(String key) {
		database.getCollection("cachings").deleteOne(new Document(MongoCachingItem.KEY, key));
	}

	@Override
	public MongoCachingItem buildCaching(String key) {

		return new MongoCachingItem(key);
	}

	@Override
	public boolean containsCache(String key) {
		return null != getCaching(key);
	}

	@Override
	public void clear() {
		// An empty filter matches every document, so the whole collection is emptied.
		database.getCollection("cachings").deleteMany(new Document());
	}

	@Override
	public long getCount() {
		return database.getCollection("cachings").countDocuments();
	}

}
