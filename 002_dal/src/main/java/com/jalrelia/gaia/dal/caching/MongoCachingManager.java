package com.jalrelia.gaia.dal.caching;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoDatabase;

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
		FindIterable<MongoCachingItem> iterable = database.getCollection("cachings").find(new Document("_name_", key), MongoCachingItem.class);
		return iterable.first();

	}

	@Override
	public void putCaching(MongoCachingItem caching) {
		database.getCollection("cachings").findOneAndReplace(new Document("_name_", caching.getKey()), caching);
	}

	@Override
	public void remove(String key) {
		database.getCollection("cachings").deleteOne(new Document("_name_", key));
	}

	@Override
	public MongoCachingItem buildCaching(String key) {

		return new MongoCachingItem(key);
	}

	@Override
	public boolean containsCache(String key) {
		MongoCachingItem item = getCaching(key);
		return null != item;
	}

	@Override
	public void clear() {
	}

	@Override
	public long getCount() {
		return database.getCollection("cachings").countDocuments();
	}

}
