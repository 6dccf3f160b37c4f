package com.jalrelia.gaia.biz.helper;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoDBHelper {
	public static <T> List<T> query(String connectionString, SysObjectsEntity soe,
			SystemObjectServiceBuilder builder, Class<T> clazz) {
		// Create a CodecRegistry containing the PojoCodecProvider instance
		String uri = connectionString;
		CodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
		CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
				CodecRegistries.fromProviders(pojoCodecProvider));

		List<T> list = new ArrayList<>();
		try (MongoClient mongoClient = MongoClients.create(uri)) {
			MongoDatabase database = mongoClient.getDatabase(soe.getDbName())
					.withCodecRegistry(pojoCodecRegistry);
			MongoCollection<T> collection = database.getCollection(soe.getSystemObject(), clazz);
			RowBoundsEx rowBounds = builder.getRowBounds() != null ? builder.getRowBounds()
					: new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
			Bson filter = buildFilter(soe, builder);
			collection.find(filter).skip(rowBounds.getOffset()).limit(rowBounds.getLimit()).into(list);
		}
		return list;
	}

	private static Bson buildFilter(SysObjectsEntity soe, SystemObjectServiceBuilder builder) {
		Bson filter = Filters.empty();

		return filter;
	}
}
