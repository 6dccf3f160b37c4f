/*
 * Drives CommonData.action over HTTP with the Client from WebTestBase, logged in as admin. The
 * tests list, fetch and export the seeded system objects and check the JSON answers using param,
 * column and assertFailed from SysObjectsWebTest. list puts verb=list in front of the given
 * name/value pairs. Tests that change shared state put the old value back or remove what they
 * added in a finally block. That state covers a setting, a MyBatis variable, a sys_objects row or
 * a saved query object, so later tests see the seeded data again.
 */
package com.jalrelia.gaia.web;

import static com.jalrelia.gaia.web.SysObjectsWebTest.assertFailed;
import static com.jalrelia.gaia.web.SysObjectsWebTest.column;
import static com.jalrelia.gaia.web.SysObjectsWebTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.stubs.search.IndexSearchServer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

/**
 * CommonData.action on the seeded system objects: test_crash_reports (view over the crash reports 200..205:
 * shop 200..203, crm 204..205), test_object_props (query), test_objects (view with a nested query), test_statements (javabean),
 * test_events (mongodb, on mongo-java-server) and test_es_docs (esindex, on the search stand-in); exports.
 */
public class CommonDataWebTest extends WebTestBase {

	/**
	 * CSV exports are decoded as GBK; the header and row assertions expect that encoding.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	private static JsonObject list(Client c, String... params) throws Exception {
		// For example, list(c, 'objectCode', 'x') sends verb=list, then objectCode=x.
		List<String> p = new ArrayList<String>(Arrays.asList("verb", "list"));
		p.addAll(Arrays.asList(params));
		return c.json("GET", "/CommonData.action", p.toArray(new String[0]));
	}

	@Test
	public void listViewPagedWithSummaries() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// shop has four reports (200 to 203). Page 1 of size 2 holds 201 and 200, so total is the
		// page count 2 and count is the row count 4.
		JsonObject r = list(c, "objectCode", "test_crash_reports", "appName", "shop", "index", "1", "size", "2");
		assertEquals("[201, 200]", column(param(r, "list"), "id").toString());
		assertEquals("{\"index\":1,\"size\":2,\"total\":2,\"count\":4}", param(r, "pagination").toString());
		JsonObject summary = param(r, "summary").getAsJsonObject();
		// versions is 3 while the page holds only 2 rows, so summaries cover the whole filtered
		// set, not just the page.
		assertEquals(3, summary.get("versions").getAsInt());
		assertEquals(2.0, summary.get("userId").getAsDouble(), 0);

		// in, a date period group, camel names and a custom sort
		r = list(c, "objectCode", "test_crash_reports", "deviceType", "Android,iOS", "from", "20240302", "to", "20240306", "camel", "1",
				"customSort", "id ASC");
		// Across both apps, the Android or iOS reports dated 20240302 to 20240306 are 201, 202 and
		// 204, in ascending id.
		assertEquals("[201, 202, 204]", column(param(r, "list"), "id").toString());
		// With camel=1 the column is keyed day, and it comes back as an ISO date-time at midnight.
		assertEquals("2024-03-02T00:00:00", param(r, "list").getAsJsonArray().get(0).getAsJsonObject().get("day").getAsString());

		// An unknown objectCode gives a failed answer rather than an HTTP error.
		assertFailed(list(c, "objectCode", "no_such_object"));
	}

	@Test
	public void customSortFollowsTheClientsOrder() throws Exception {
		JsonObject r = list(new Client().login("admin", "admin123"), "objectCode", "test_crash_reports", "appName", "shop",
				"customSort", "appVersion DESC,id ASC");
		// The client's two sort keys must be applied in the given order, appVersion DESC first and
		// id ASC next, instead of the object's default order.
		assertEquals("[203, 201, 202, 200]", column(param(r, "list"), "id").toString());
	}

	@Test
	public void emptyFieldIsNoCondition() throws Exception {
		// An empty deviceType adds no condition, so all four shop rows count rather than none.
		JsonObject r = list(new Client().login("admin", "admin123"), "objectCode", "test_crash_reports", "appName", "shop", "deviceType", "");
		assertEquals(4, param(r, "pagination").getAsJsonObject().get("count").getAsInt());
	}

	/** saves a query object (MySQL) with the definition given as JSON text, its id prop, one more prop and one query row; answers its id */
	private static String putQueryObject(Client c, String code, String define, String prop, String query) throws Exception {
		// The entity is sent as JSON text with define spliced in unchanged, so callers quote it
		// themselves: single quotes, or double quotes when the SQL holds single quotes. prop and
		// query are left out when null. The saved entity's id is read from the answer.
		return param(c.json("POST", "/CommonEntity.action", "verb", "put", "en", "SysObjectsEntity", "entity", "{objectCode:'" + code
				+ "',objectType:'query',objectDefine:" + define + ",dbVender:'mysql',dirty:0,properties:[{propName:'id',fieldName:'id',pk:true,"
				+ "sortable:true,sortPosition:1,sort:1,dirty:0}" + (prop == null ? "" : "," + prop) + "],queries:[" + (query == null ? "" : query)
				+ "]}"), "entity").getAsJsonObject().get("id").getAsString();
	}

	@Test
	public void queryObjectFiltersOnItsRenamedProp() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// nanoTime keeps the code unique across runs, so a leftover object cannot clash.
		String code = "q_renamed_" + System.nanoTime();
		String id = putQueryObject(c, code, "'SELECT id, appName FROM sys_crash_report'", "{propName:'app',fieldName:'appName',sort:2,dirty:0}",
				"{category:'Simple',fieldName:'app',varName:'app',varOperator:'=',dirty:0}");
		try {
			JsonObject r = list(c, "objectCode", code, "app", "crm");
			assertEquals("[204, 205]", column(param(r, "list"), "id").toString());
			assertEquals(2, param(r, "pagination").getAsJsonObject().get("count").getAsInt());
		} finally {
			// The object is removed even when an assertion fails.
			c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "id", id);
		}
	}

	/**
	 * Fails the test if the request does not return within 20 s.
	 */
	@Test(timeout = 20000)
	public void queryWithATildeOnTheSqlServerDialect() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String code = "q_tilde_" + System.nanoTime();
		// The tilde in the SELECT must pass unchanged through statement building for the sqlserver
		// dialect.
		String id = putQueryObject(c, code, "'SELECT id, appName, ~userId AS flipped FROM sys_crash_report'",
				"{propName:'appName',fieldName:'appName',sort:2,dirty:0}", "{category:'Simple',fieldName:'appName',varName:'app',varOperator:'=',dirty:0}");
		ISqlSessionProvider provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz");
		// MyBatis returns the configuration's own Properties, so setting gaia.driver below
		// switches the dialect for later requests; the session is only needed to reach the
		// configuration and is closed at once.
		Properties variables = provider.getSqlSession().getConfiguration().getVariables();
		provider.closeSqlSession();
		String saved = variables.getProperty("gaia.driver");
		try {
			variables.setProperty("gaia.driver", "sqlserver");
			// the SQL Server statement (paged by ROW_NUMBER) is built and sent; MariaDB answers that it cannot run it
			JsonObject r = list(c, "objectCode", code, "app", "crm");
			assertFailed(r);
			assertTrue(r.toString(), r.get("message").getAsString().contains("row_number"));
		} finally {
			// Restores the driver and removes the object, so other tests keep the original
			// dialect.
			variables.setProperty("gaia.driver", saved);
			c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "id", id);
		}
	}

	@Test
	public void listQueryWhereSchemaUnboxingAndNested() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// dataType takes a comma list, INT,DATE; with unboxing=unboxing the rows are read from
		// tags.list.
		JsonObject r = list(c, "objectCode", "test_object_props", "ownerCode", "test_crash_reports", "dataType", "INT,DATE", "unboxing", "unboxing");
		JsonArray rows = r.getAsJsonObject("tags").getAsJsonArray("list");
		assertEquals("[test_crash_reports.id, test_crash_reports.userId, test_crash_reports.day]", column(rows, "label").toString());

		// where is sent as text, pagination as a JSON object, and schema=1; the schema is read
		// below from params.schema.
		r = list(c, "objectCode", "test_object_props", "where", "objectCode='test_objects'", "pagination", "{index:1,size:3}", "schema", "1");
		assertEquals("[objectName]", column(param(r, "list"), "propname").toString());
		// the client's where names the object's props only: its values go to the query as parameters
		assertEquals("[test_objects]", column(param(list(c, "objectCode", "test_objects", "where", "objectName='系统对象' and id=201"), "list"),
				"objectcode").toString());
		// A where that goes beyond the object's props, here a subquery on another table, is
		// expected to fail.
		assertFailed(list(c, "objectCode", "test_objects", "where", "id in (select objectId from sys_object_props)"));
		// r still holds the answer to the where/schema request above.
		assertEquals(4, param(r, "pagination").getAsJsonObject().get("count").getAsInt());
		assertEquals("query", r.getAsJsonObject("params").getAsJsonObject("schema").get("objectType").getAsString());

		JsonArray objects = param(list(c, "objectCode", "test_objects", "objectType", "view", "codePrefix", "test_"), "list").getAsJsonArray();
		assertEquals("[test_crash_reports, test_objects]", column(objects, "objectcode").toString());
		// Each view row carries its props as a nested array; test_crash_reports has 9.
		assertEquals(9, objects.get(0).getAsJsonObject().getAsJsonArray("props").size());
	}

	@Test
	public void getById() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Without camel the keys come back in lower case, for example devicetype.
		JsonObject e = param(c.json("GET", "/CommonData.action", "verb", "get", "objectCode", "test_crash_reports", "id", "203"), "entity").getAsJsonObject();
		assertEquals("Harmony", e.get("devicetype").getAsString());
		e = param(c.json("GET", "/CommonData.action", "verb", "get", "objectCode", "test_object_props", "id", "206", "as", "entity"), "entity")
				.getAsJsonObject();
		assertEquals("test_crash_reports.stamp", e.get("label").getAsString());
		assertFailed(c.json("GET", "/CommonData.action", "verb", "get", "objectCode", "no_such_object", "id", "1"));
	}

	@Test
	public void listJavaBean() throws Exception {
		JsonObject r = list(new Client().login("admin", "admin123"), "objectCode", "test_statements", "namespace", "SysObjectQueryGroup",
				"index", "1", "size", "2");
		assertEquals("[SysObjectQueryGroup.SelectSysObjectQueryGroup, SysObjectQueryGroup.SelectSysObjectQueryGroupByObjectId]",
				column(param(r, "list"), "id").toString());
		// count covers all six statements of the namespace, while the page holds two.
		assertEquals(6, param(r, "pagination").getAsJsonObject().get("count").getAsInt());

		// two namespaces share a short name: MyBatis keeps a placeholder under the short one
		String name = "SharedName" + System.nanoTime();
		ISqlSessionProvider provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz");
		try {
			Configuration conf = provider.getSqlSession().getConfiguration();
			for (String ns : new String[] { "first", "second" }) {
				conf.addMappedStatement(new MappedStatement.Builder(conf, ns + "." + name, new StaticSqlSource(conf, "select 1"),
						SqlCommandType.SELECT).build());
			}
		} finally {
			// The session is closed in finally, even if adding a statement fails.
			provider.closeSqlSession();
		}
		r = list(new Client().login("admin", "admin123"), "objectCode", "test_statements", "keyword", name);
		// Both full ids are expected, in namespace order, and no entry under the short name alone.
		assertEquals("[first." + name + ", second." + name + "]", column(param(r, "list"), "id").toString());
	}

	@Test
	public void queryTemplateErrorIsReported() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String code = "q_template_" + System.nanoTime();
		// The SQL holds ${app}, so with app=crm it selects 204 and 205; without app, the error
		// message must contain '==> app'.
		String id = putQueryObject(c, code, "\"SELECT id, appName FROM sys_crash_report WHERE appName = '${app}'\"", null, null);
		try {
			assertEquals("[204, 205]", column(param(list(c, "objectCode", code, "app", "crm"), "list"), "id").toString());
			JsonObject r = list(c, "objectCode", code);
			assertFailed(r);
			assertTrue(r.toString(), r.get("message").getAsString().contains("==> app"));
		} finally {
			c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "id", id);
		}
	}

	@Test
	public void listMongoDB() throws Exception {
		// An in-memory MongoDB server; the connection setting points at it inside the try block
		// and is restored in finally, where the server is also shut down.
		MongoServer server = new MongoServer(new MemoryBackend());
		String uri = server.bindAndGetConnectionString();
		String saved = setting().getProperty("soe.mongodb.connectionString");
		try (MongoClient mongo = MongoClients.create(uri)) {
			for (int n = 1; n <= 6; n++) {
				// Six events E1 to E6, with E4 the only warn, so level=info matches five.
				mongo.getDatabase("gaia").getCollection("test_events").insertOne(new Document("code", "E" + n).append("level", n == 4 ? "warn" : "info"));
			}
			setting().putProperty("soe.mongodb.connectionString", uri);
			JsonObject r = list(new Client().login("admin", "admin123"), "objectCode", "test_events", "level", "info", "index", "1", "size", "2");
			assertEquals("[E3, E5]", column(param(r, "list"), "code").toString());
			assertEquals(5, param(r, "pagination").getAsJsonObject().get("count").getAsInt());
		} finally {
			setting().putProperty("soe.mongodb.connectionString", saved);
			server.shutdownNow();
		}
	}

	@Test
	public void listESIndex() throws Exception {
		IndexSearchServer search = new IndexSearchServer(0).start();
		// The systemObject of row 205 is saved here so it can be put back after being pointed at
		// the search server's base URL.
		Object saved = scalar("select systemObject from sys_objects where id=205");
		try {
			search.putDocuments("test_es_docs", JsonParser.parseString("[{id:1,lang:'en'},{id:2,lang:'zh'},{id:3,lang:'en'},{id:4,lang:'en'}]")
					.getAsJsonArray());
			query("update sys_objects set systemObject='" + search.getBaseUrl() + "' where id=205");
			Client c = new Client().login("admin", "admin123");
			JsonObject r = list(c, "objectCode", "test_es_docs", "lang", "en", "index", "1", "size", "2", "camel", "1");
			// lang=en matches ids 1, 3 and 4, which gives count 3; with camel=1 ids come back as
			// JSON numbers, read as 4.0.
			assertEquals("[4.0]", column(param(r, "list"), "id").toString());
			assertEquals(3, param(r, "pagination").getAsJsonObject().get("count").getAsInt());
			// After putDocuments with null, listing the object is expected to fail.
			search.putDocuments("test_es_docs", null);
			assertFailed(list(c, "objectCode", "test_es_docs"));
		} finally {
			query("update sys_objects set systemObject='" + saved + "' where id=205");
			search.stop();
		}
	}

	@Test
	public void exportCsvExcelAndRowLimit() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Exports shop as CSV: a quoted header of display names and then one quoted line per row,
		// so four rows plus the header give 5 lines.
		c.call("GET", "/CommonData.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "shop");
		String[] lines = new String(c.body, GBK).split("\n");
		assertEquals("\"编号\",\"应用\",\"版本\",\"设备\",\"账号\",\"时间\",\"日期\"", lines[0]);
		assertEquals("\"203\",\"shop\",\"1.2\",\"Harmony\",\"guest\",\"2024-03-05 20:00:00\",\"2024-03-05\"", lines[1]);
		assertEquals(5, lines.length);

		c.call("GET", "/CommonData.action", "verb", "export", "objectCode", "test_objects", "objectType", "view", "codePrefix", "test_");
		// test_objects exports as xlsx, and the file name in Content-Disposition is URL-encoded.
		assertTrue(c.last.getHeaderField("Content-Disposition").endsWith("-%E5%AF%BC%E5%87%BA%E8%A1%A8.xlsx\""));
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(c.body))) {
			XSSFSheet sheet = book.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means three rows: a header and the two views
			// test_crash_reports and test_objects.
			assertEquals(2, sheet.getLastRowNum());
			assertEquals("test_objects", sheet.getRow(2).getCell(1).getStringCellValue());
		}

		String saved = setting().getProperty("export.row.count");
		try {
			// With the limit at 3, exporting the four shop rows must fail; the old setting goes
			// back in finally.
			setting().putProperty("export.row.count", "3");
			assertFailed(c.json("GET", "/CommonData.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "shop"));
		} finally {
			setting().putProperty("export.row.count", saved);
		}
	}

	@Test
	public void asyncExportWritesFileAndSendsMessage() throws Exception {
		Client c = new Client().login("admin", "admin123");
		JsonObject r = c.json("GET", "/CommonData.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "crm", "async", "1",
				"run", String.valueOf(System.nanoTime()));
		// async=1 answers at once with the jobId and fileName used for polling and download.
		String jobId = param(r, "jobId").getAsString(), fileName = param(r, "fileName").getAsString();
		Object state = null;
		// Polls for up to about 10 s, until max(state) for this job and file equals 2.
		for (int i = 0; i < 100 && !Integer.valueOf(2).equals(state); i++) {
			Thread.sleep(100);
			state = scalar("select max(state) from sys_export_jobs where jobId='" + jobId + "' and fileName='" + fileName + "'");
		}
		assertEquals(2, state);
		// The finished job must leave a message for receiver 1 whose sourceRef is the jobId and
		// whose action ends with the file name.
		assertEquals("数据导出成功", scalar("select m.title from sys_messages m join sys_messages_receivers r on r.messageId=m.id "
				+ "where r.receiverId=1 and m.sourceRef='" + jobId + "' and m.action like '%" + fileName + "'"));
		c.call("GET", "/download", "target", "tempFile", "fileName", fileName);
		String[] lines = new String(c.body, GBK).split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[1], lines[1].startsWith("\"205\",\"crm\""));

		// a later export through the same (shared) provider leaves the finished job as it is
		c.call("GET", "/CommonData.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "shop");
		// The finished job's state must still be 2.
		assertEquals(2, scalar("select state from sys_export_jobs where jobId='" + jobId + "'"));
		// Removes the messages, the job row and the temporary file, so reruns start clean.
		query("delete r, m from sys_messages m join sys_messages_receivers r on r.messageId=m.id where m.sourceRef='" + jobId + "'");
		query("delete from sys_export_jobs where jobId='" + jobId + "'");
		new java.io.File(setting().getTempUploadPath(), fileName).delete();
	}

	@Test
	public void failedAsyncExportTellsTheUser() throws Exception {
		String jobId = "failed-export-" + System.nanoTime();
		com.jalrelia.gaia.biz.entities.SysExportJobsEntity jobEnt = new com.jalrelia.gaia.biz.entities.SysExportJobsEntity();
		jobEnt.setJobId(jobId);
		// The job is built directly and doJob runs on this thread; no_such_view makes it fail, and
		// a failure message to receiver 1 is expected.
		new com.jalrelia.gaia.web.jobs.AsyncExportJob.Builder().setViewCode("no_such_view").setRequestParams(new java.util.HashMap<String, Object>())
				.setExportProvider(new com.jalrelia.gaia.web.util.CSVExportProvider()).setFilename(jobId).setJobId(jobId).setJobEntity(jobEnt)
				.setReceivers(new int[] { 1 }).build().doJob();
		assertEquals("导出失败", scalar("select m.title from sys_messages m join sys_messages_receivers r on r.messageId=m.id "
				+ "where r.receiverId=1 and m.sourceRef='" + jobId + "'"));
		// Removes the failure message and its receiver row.
		query("delete r, m from sys_messages m join sys_messages_receivers r on r.messageId=m.id where m.sourceRef='" + jobId + "'");
	}
}
