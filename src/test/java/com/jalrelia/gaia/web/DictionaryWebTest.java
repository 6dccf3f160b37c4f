/*
 * Tests /Dictionary.action for list, get, test and clear over the seeded dictionaries city and
 * gender, then runs one cache scenario, cacheJob, three times. The local run uses the app's own
 * manager. The memcached run starts the memcached binary on a free port, and the MongoDB run uses
 * an in-memory server. In those two runs, withVendor builds a manager from the app properties plus
 * vendor settings, puts it into the live DictionaryManager, and restores the previous manager
 * afterwards. Seeded row 300 is changed and restored around each run.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.biz.services.SysCodeDataService;
import com.jalrelia.gaia.dal.caching.CachingFactory;
import com.jalrelia.gaia.dal.caching.ICachingManager;
import com.jalrelia.gaia.dal.caching.MemcacheCachingManager;
import com.jalrelia.gaia.dal.caching.MongoCachingManager;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.whalin.MemCached.SockIOPool;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Dictionaries over the seed: city is SQL over sys_code_data (catalog from the request, cached 2 s),
 * gender a literal JSON array. The cache is the "cachingManager" bean (local); memcached and MongoDB are tried by
 * giving the live DictionaryManager a manager that CachingFactory builds from the settings with caching.vendor set.
 */
public class DictionaryWebTest extends WebTestBase {

	/**
	 * Fails with the whole response as the message unless success is true, and otherwise returns
	 * its params block.
	 */
	private static JsonObject ok(JsonObject r) {
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		return r.getAsJsonObject("params");
	}

	/**
	 * Returns the name of the first city in the default order, which the steps below read to see
	 * whether the cache or the table answered.
	 */
	private static String beijing(Client c) throws Exception {
		JsonArray d = ok(c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "city", "catalog", "city"))
				.getAsJsonArray("dictionary");
		return d.get(0).getAsJsonObject().get("name").getAsString();
	}

	@Test
	public void listSortedLookupAndUnknown() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// sort=desc puts GZ first, so 北京 is third of the three entries. Its rawData keeps the
		// source columns with lower-case names.
		JsonObject p = ok(c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "city", "catalog", "city",
				"sort", "desc"));
		JsonArray d = p.getAsJsonArray("dictionary");
		assertEquals(3, d.size());
		assertEquals("GZ", d.get(0).getAsJsonObject().get("key").getAsString());
		JsonObject bj = d.get(2).getAsJsonObject();
		assertEquals("北京", bj.get("name").getAsString());
		assertEquals("bj", bj.get("seek").getAsString());
		assertEquals("京", bj.getAsJsonObject("rawData").get("shortvalue").getAsString());
		// cachingTime is the 2-second lifetime, returned as a string.
		assertEquals("2", p.get("cachingTime").getAsString());

		// The found word comes back as a JSON string that must be parsed again.
		String word = ok(c.json("GET", "/Dictionary.action", "verb", "get", "dictName", "gender", "word", "F"))
				.get("word").getAsString();
		assertEquals("女", JsonParser.parseString(word).getAsJsonObject().get("name").getAsString());

		JsonObject r = c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "no_such_dict");
		assertFalse(r.get("success").getAsBoolean());
		// The failure message names the unknown dictionary.
		assertTrue(r.get("message").getAsString().contains("no_such_dict"));
		assertFalse(c.json("GET", "/Dictionary.action", "verb", "get", "dictName", "no_such_dict", "word", "x").get("success")
				.getAsBoolean());
		assertTrue(SysCodeDataService.getInstance().getCatalogs().contains("city"));

		// the request's value is a value of the query, whatever it holds
		p = ok(c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "city", "catalog", "xi'an", "reload", "true"));
		assertEquals(0, p.getAsJsonArray("dictionary").size());
		ok(c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "city", "catalog", "city", "reload", "true"));
	}

	@Test
	public void testExpression() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String list = ok(c.json("POST", "/Dictionary.action", "verb", "test", "exp",
				"select dataCode, dataValue from sys_code_data where catalog = 'city' order by sort")).get("list").getAsString();
		JsonArray rows = JsonParser.parseString(list).getAsJsonArray();
		assertEquals(3, rows.size());
		assertEquals("北京", rows.get(0).getAsJsonObject().get("datavalue").getAsString());

		JsonObject r = c.json("POST", "/Dictionary.action", "verb", "test", "exp", "select x from no_such_table");
		assertFalse(r.get("success").getAsBoolean());
		assertTrue(r.get("message").getAsString().contains("no_such_table"));
	}

	/**
	 * Looks a city code up with catalog city and returns the name from the parsed word JSON.
	 */
	private static String lookup(Client c, String word) throws Exception {
		String found = ok(c.json("GET", "/Dictionary.action", "verb", "get", "dictName", "city", "word", word, "catalog", "city"))
				.get("word").getAsString();
		return JsonParser.parseString(found).getAsJsonObject().get("name").getAsString();
	}

	/**
	 * a get builds the dictionary with the request's parameters, a second list is served from the cache, both clears
	 * empty it, a list with reload=true stores the rebuilt dictionary, an expired item is built again
	 */
	private static void cacheJob() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Starts from an empty cache, so the first lookup builds the dictionary.
		ok(c.json("GET", "/Dictionary.action", "verb", "clear"));
		try {
			assertEquals("上海", lookup(c, "SH"));
			query("update sys_code_data set dataValue = '北京市' where id = 300");
			// The table now says 北京市, but the cached 北京 is still served.
			assertEquals("北京", beijing(c));
			ok(c.json("POST", "/Console.action", "verb", "put", "target", "dictionary", "action", "clear"));
			// The console clear emptied the cache, so the rebuilt list shows 北京市.
			assertEquals("北京市", beijing(c));
			query("update sys_code_data set dataValue = '北京' where id = 300");
			// The reload stores a list rebuilt after the table was set back to 北京, which the
			// lookup of BJ then returns.
			ok(c.json("GET", "/Dictionary.action", "verb", "list", "dictName", "city", "catalog", "city", "reload", "true"));
			assertEquals("北京", lookup(c, "BJ"));
			query("update sys_code_data set dataValue = '北京市' where id = 300");
			// 2.5 s passes the 2-second lifetime, so the next list is rebuilt and shows the
			// table's 北京市.
			Thread.sleep(2500);
			assertEquals("北京市", beijing(c));
		} finally {
			query("update sys_code_data set dataValue = '北京' where id = 300");
		}
	}

	@Test
	public void localCache() throws Exception {
		cacheJob();
	}

	/** the live DictionaryManager on a caching manager built as applicationContext.xml builds it, with caching.vendor */
	private static void withVendor(Properties vendorSettings, Class<?> managerClass) throws Exception {
		// Takes the Spring context that the running webapp created.
		WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
		Properties props = new Properties();
		// Copies appProperties into a new object, so the vendor settings override it without
		// changing the shared bean.
		props.putAll(context.getBean("appProperties", Properties.class));
		props.putAll(vendorSettings);
		// Looks up the builder for caching.vendor, with local when it is unset.
		ICachingManager manager = new CachingFactory(props).findBuilder(props.getProperty("caching.vendor", "local")).buildCachingManager();
		assertEquals(managerClass, manager.getClass());
		DictionaryManager dm = context.getBean(DictionaryManager.class);
		ICachingManager local = dm.getCachingManager();
		// Swaps the manager on the live bean; finally puts the old one back so other tests use the
		// local cache.
		dm.setCachingManager(manager);
		try {
			cacheJob();
		} finally {
			dm.setCachingManager(local);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is read before the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void memcachedCache() throws Exception {
		int port = freePort();
		// memcached listens on the loopback address only, with UDP off (-U 0), runs as user
		// nobody, and writes its output to this process's console.
		Process memcached = new ProcessBuilder("/usr/bin/memcached", "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0",
				"-u", "nobody").inheritIO().start();
		try {
			// Retries the connection every 100 ms and rethrows the connect error once i passes 50,
			// about five seconds in all.
			for (int i = 0;; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception ex) {
					if (i > 50) {
						throw ex;
					}
					Thread.sleep(100);
				}
			}
			Properties props = new Properties();
			props.setProperty("caching.vendor", CachingFactory.CACHE_VENDOR_MEMCACHE);
			props.setProperty("memcache.enabled", "true");
			props.setProperty("memcache.server", "127.0.0.1:" + port);
			withVendor(props, MemcacheCachingManager.class);
		} finally {
			// The client pool is shut down before the server process is killed.
			SockIOPool.getInstance().shutDown();
			memcached.destroy();
		}
	}

	@Test
	public void mongoCache() throws Exception {
		// An in-memory backend, so the MongoDB cache needs no external server.
		MongoServer mongo = new MongoServer(new MemoryBackend());
		int port = freePort();
		mongo.bind("127.0.0.1", port);
		try {
			Properties props = new Properties();
			props.setProperty("caching.vendor", CachingFactory.CACHE_VENDOR_MONGODB);
			props.setProperty("mongodb.enabled", "true");
			props.setProperty("mongodb.server", "127.0.0.1:" + port);
			props.setProperty("mongodb.dbname", "gaia");
			withVendor(props, MongoCachingManager.class);
		} finally {
			mongo.shutdownNow();
		}
	}

	@Test
	public void translatorPageAndConsoleDataView() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// the translator page starts the DataViewServlet
		String page = c.call("GET", "/dataview", "objectCode", "translator_page", "code", "M");
		// With code M, the translator page renders the gender values 男|女|X.
		assertTrue(page, page.contains("<p>男|女|X</p>"));
		// The console's dataview clear must report success.
		JsonObject r = c.json("POST", "/Console.action", "verb", "put", "target", "dataview", "action", "clear");
		assertTrue(r.toString(), r.get("success").getAsBoolean());
	}
}
