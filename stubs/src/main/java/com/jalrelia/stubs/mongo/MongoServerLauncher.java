package com.jalrelia.stubs.mongo;

/*
 * Stand-in for a MongoDB server for a hand run: starts de.bwaldvogel's mongo-java-server (in memory, speaks the
 * MongoDB wire protocol) on 127.0.0.1, and loads documents into collections if asked. System objects of type
 * "mongodb" reach it through soe.mongodb.connectionString (mongodb://127.0.0.1:27017 in setting.properties).
 * Tests start the same server in-process instead.
 * Hand run: java ... MongoServerLauncher [port=27017] [db.collection=documents.json ...] (a JSON array of documents)
 */

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonValue;
import org.bson.Document;

public class MongoServerLauncher {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
			for (int i = 1; i < args.length; i++) {
				String[] target = args[i].split("=", 2);
				String[] dbCollection = target[0].split("\\.", 2);
				List<Document> documents = new ArrayList<Document>();
				for (BsonValue value : BsonArray.parse(new String(Files.readAllBytes(Paths.get(target[1])), StandardCharsets.UTF_8))) {
					documents.add(Document.parse(value.asDocument().toJson()));
				}
				client.getDatabase(dbCollection[0]).getCollection(dbCollection[1]).insertMany(documents);
				System.out.println(documents.size() + " documents into " + target[0]);
			}
		}
		System.out.println("mongo-java-server on mongodb://127.0.0.1:" + port);
	}
}
