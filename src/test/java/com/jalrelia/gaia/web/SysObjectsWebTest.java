/*
 * Tests SysObjects.action and CommonEntity.action over HTTP against seeded system objects, and
 * calls SysObjectsService directly for batch saves. Small static helpers unwrap the replies. param
 * checks success and re-parses a params value that may come as a JSON string, column pulls one
 * field from each row, and rows prints SQL results as nested lists. The tests cover reading
 * objects with and without conversion, id generation, view tests and database catalogs, listing,
 * export and copy, removal by code, switching the running storage between DB and FILE, the
 * dirty-flag save cascade, and all-or-nothing batch saves. Rows a test creates are removed in
 * finally, and later assertions confirm they are gone.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.biz.services.SysObjectsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * SysObjects.action over the seeded system objects test_* (ids 200..299), and saving an object with its
 * properties, nested rows, queries and groups through CommonEntity.action (SysObjectsBroker's dirty 0/2/9 cascade).
 */
public class SysObjectsWebTest extends WebTestBase {

	/** a params value that the servlet sent either as JSON or as a JSON string */
	static JsonElement param(JsonObject r, String name) {
		// The whole reply is the assertion message, so a failed call shows the server's message.
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		JsonElement e = r.getAsJsonObject("params").get(name);
		// A primitive is treated as JSON text and parsed again. For example, the string "[1,2]"
		// becomes an array and the number 5 becomes 5 again, so callers can use getAsInt either
		// way.
		return e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e;
	}

	/** one field over the rows of a JSON array */
	static List<String> column(JsonElement rows, String name) {
		List<String> values = new ArrayList<String>();
		for (JsonElement e : rows.getAsJsonArray()) {
			// Every row must be an object that has the field, or getAsString fails.
			values.add(e.getAsJsonObject().get(name).getAsString());
		}
		return values;
	}

	private static JsonObject sos(Client c, String... params) throws Exception {
		return c.json("GET", "/SysObjects.action", params);
	}

	static void assertFailed(JsonObject r) {
		assertFalse(r.toString(), r.get("success").getAsBoolean());
		// A failure must carry success false and also a message field.
		assertNotNull(r.toString(), r.get("message"));
	}

	@Test
	public void getWithAndWithoutConversionAndUnknownCode() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// With dontConvert=1 the entity comes back as stored, without the changes made for the
		// current user.
		JsonObject soe = param(sos(c, "verb", "get", "objectCode", "test_objects", "dontConvert", "1"), "entity")
				.getAsJsonObject();
		assertEquals("[id, objectCode, objectType, objectName]", column(soe.get("properties"), "propName").toString());
		// Index 1 is the objectCode property, following the order checked just above.
		assertEquals("test_object_props", soe.getAsJsonArray("properties").get(1).getAsJsonObject().getAsJsonObject("nested")
				.get("targetObjectCode").getAsString());
		assertEquals("[objectType, codePrefix]", column(soe.get("queries"), "varName").toString());

		// report is hidden in the DB; its control parameters show it to admin
		JsonObject raw = param(sos(c, "verb", "get", "objectCode", "test_crash_reports", "dontConvert", "1"), "entity").getAsJsonObject();
		JsonObject conv = param(sos(c, "verb", "get", "objectCode", "test_crash_reports"), "entity").getAsJsonObject();
		// Property index 8 of the report is stored hidden (raw), while the converted copy fetched
		// as admin shows it visible.
		assertFalse(raw.getAsJsonArray("properties").get(8).getAsJsonObject().get("visible").getAsBoolean());
		assertTrue(conv.getAsJsonArray("properties").get(8).getAsJsonObject().get("visible").getAsBoolean());
		assertEquals("period", raw.getAsJsonArray("queryGroups").get(0).getAsJsonObject().get("groupName").getAsString());
		assertEquals("versions", raw.getAsJsonArray("summaryExpressions").get(0).getAsJsonObject().get("aliasName").getAsString());

		assertFailed(sos(c, "verb", "get", "objectCode", "no_such_object"));
	}

	@Test
	public void generateIdTestAndCatalogs() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Two calls on seq_test must differ by exactly one. The stored currentValue then equals
		// the second id handed out.
		int first = param(sos(c, "verb", "get", "target", "generateId", "seqName", "seq_test"), "id").getAsInt();
		int next = param(sos(c, "verb", "get", "target", "generateId", "seqName", "seq_test"), "id").getAsInt();
		assertEquals(first + 1, next);
		assertEquals((long) next, ((Number) scalar("select currentValue from sys_sequences where seqName='seq_test'")).longValue());

		// verb=test runs the view with appName=crm and must return ids 205 and 204 in that order.
		JsonElement rows = param(sos(c, "verb", "test", "viewCode", "test_crash_reports", "appName", "crm"), "list");
		assertEquals("[205, 204]", column(rows, "id").toString());
		assertFailed(sos(c, "verb", "test", "viewCode", "no_such_object"));

		assertTrue(column(param(sos(c, "verb", "listDatabases"), "list"), "name").contains("gaia"));
		JsonElement objects = param(sos(c, "verb", "listObjects", "dbName", "gaia"), "list");
		List<String> names = column(objects, "name");
		// The type and name columns line up by index, so indexOf on the names picks each object's
		// type code.
		assertEquals("U", column(objects, "type").get(names.indexOf("sys_objects")));
		assertEquals("V", column(objects, "type").get(names.indexOf("sys_users_view")));
		JsonArray cols = param(sos(c, "verb", "listObjectColumns", "dbName", "gaia", "objectName", "sys_code_data"), "list")
				.getAsJsonArray();
		assertEquals("[id, catalog, dataCode, dataValue, shortValue, sort, seekKey, remark]", column(cols, "name").toString());
		// The first column of sys_code_data, id, must be flagged as the primary key.
		assertTrue(cols.get(0).getAsJsonObject().get("pk").getAsBoolean());
		assertEquals("[\"GAIA.biz\"]", param(sos(c, "verb", "listProviders"), "list").toString());
	}

	@Test
	public void listsExportAndCopy() throws Exception {
		Client c = new Client().login("admin", "admin123");
		JsonElement views = param(sos(c, "verb", "list", "target", "listSysViews"), "list");
		assertTrue(column(views, "objectCode").containsAll(Arrays.asList("test_crash_reports", "test_es_docs", "test_statements")));
		JsonArray all = param(sos(c, "verb", "list"), "list").getAsJsonArray();
		JsonObject props = all.get(column(all, "objectCode").indexOf("test_object_props")).getAsJsonObject();
		// The full list includes each object's properties. test_object_props has 7.
		assertEquals(7, props.getAsJsonArray("properties").size());

		// call returns the raw body instead of parsing JSON, because export sends a file whose
		// name comes from the objectCode.
		String json = c.call("GET", "/SysObjects.action", "verb", "export", "target", "SysObjectsEntity", "objectCode", "test_objects");
		assertEquals("attachment; filename=\"test_objects.json\"", c.last.getHeaderField("Content-Disposition"));
		assertEquals("sys_objects", JsonParser.parseString(json).getAsJsonObject().get("systemObject").getAsString());

		// Copying object 201 gives a new id, and the copy's objectCode adds the _copy suffix.
		String id = param(sos(c, "verb", "copy", "id", "201"), "id").getAsString();
		try {
			assertEquals("test_objects_copy", scalar("select objectCode from sys_objects where id=" + id));
			// 4 properties and 2 queries: the same counts as the source object's lists read in the
			// first test.
			assertEquals(4L, ((Number) scalar("select count(*) from sys_object_props where objectId=" + id)).longValue());
			assertEquals(2L, ((Number) scalar("select count(*) from sys_object_query where objectId=" + id)).longValue());
			// the copy keeps the nested row of its objectCode prop
			assertEquals("[[objectCode, test_object_props, ownerCode]]", rows("select p.propName, n.targetObjectCode, n.targetVarName from "
					+ "sys_object_nested n join sys_object_props p on p.id = n.propId where p.objectId=" + id));
		} finally {
			// Removal goes through CommonEntity.action by id. The count after the try shows that
			// the properties went with it.
			c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "id", id);
		}
		assertEquals(0L, ((Number) scalar("select count(*) from sys_object_props where objectId=" + id)).longValue());
	}

	@Test
	public void removeByObjectCodeRemovesTheObjectRow() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String code = "test_rm_" + System.nanoTime();
		// The entity is inserted (dirty 0) with one pk property, and its generated id is read from
		// the returned entity.
		String id = param(c.json("POST", "/CommonEntity.action", "verb", "put", "en", "SysObjectsEntity", "entity", "{objectCode:'" + code
				+ "',objectType:'view',systemObject:'sys_systems',dirty:0,properties:[{propName:'id',fieldName:'id',pk:true,sort:1,dirty:0}]}"),
				"entity").getAsJsonObject().get("id").getAsString();
		// This removal names the object by objectCode, not by id.
		JsonObject r = c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "objectCode", code);
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		// An empty union shows that both the object row and its property rows are gone.
		assertEquals("[]", rows("select id from sys_objects where id=" + id + " union all select id from sys_object_props where objectId=" + id));
	}

	@Test
	public void changeStorageSwitchesTheRunningStorage() throws Exception {
		Client c = new Client().login("admin", "admin123");
		File dir = Files.createTempDirectory("sos-storage").toFile();
		// The location is saved here and put back in finally. The storage name is switched back to
		// DB by the last changeStorage call.
		String location = setting().getProperty("sos.storage.location");
		try {
			setting().putProperty("sos.storage.location", dir.getPath());
			// With syncStorage=true the switch to FILE writes the objects into the folder, one
			// JSON file per objectCode, as the file checks below expect.
			JsonObject r = sos(c, "verb", "changeStorage", "storageName", "FILE", "syncStorage", "true");
			assertTrue(r.toString(), r.get("success").getAsBoolean());
			assertEquals("FILE", setting().getProperty("sos.storage.name"));
			assertTrue(new File(dir, "test_es_docs.json").isFile());
			File file = new File(dir, "test_crash_reports.json");
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Rewrites the report's file on disk, changing its objectName text, to see whether the
			// running storage picks up the edit.
			Files.write(file.toPath(), text.replace("崩溃报告", "崩溃报告（文件）").getBytes(StandardCharsets.UTF_8));

			// the running storage now serves the edited file (its watcher reloads it)
			String objectName = null;
			// Polls up to 50 times, 100 ms apart (about 5 s), for the watcher to reload the file.
			for (int i = 0; i < 50 && !"崩溃报告（文件）".equals(objectName); i++) {
				Thread.sleep(100);
				objectName = objectName(c);
			}
			assertEquals("崩溃报告（文件）", objectName);
			assertFailed(sos(c, "verb", "get", "objectCode", "sys_objects_nope"));
			// nor an object whose file was taken out of the folder
			assertTrue(new File(dir, "test_es_docs.json").delete());
			boolean served = true;
			// Polls the same way until fetching test_es_docs fails after its file was deleted.
			for (int i = 0; i < 50 && served; i++) {
				Thread.sleep(100);
				served = sos(c, "verb", "get", "objectCode", "test_es_docs").get("success").getAsBoolean();
			}
			assertFalse(served);

			r = sos(c, "verb", "changeStorage", "storageName", "DB");
			assertTrue(r.toString(), r.get("success").getAsBoolean());
			// Back on DB storage the original name returns, so the file edit never reached the
			// database row.
			assertEquals("崩溃报告", objectName(c));
		} finally {
			setting().putProperty("sos.storage.location", location);
		}
	}

	/**
	 * Reads the stored objectName of test_crash_reports without conversion.
	 */
	private static String objectName(Client c) throws Exception {
		return param(sos(c, "verb", "get", "objectCode", "test_crash_reports", "dontConvert", "1"), "entity").getAsJsonObject()
				.get("objectName").getAsString();
	}

	@Test
	public void saveCascadesPropsNestedQueriesAndGroups() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String code = "test_tmp_" + System.nanoTime();
		// Inserts a new object with two properties (the second with a nested row), one query and
		// one group, all marked dirty 0.
		JsonObject r = c.json("POST", "/CommonEntity.action", "verb", "put", "en", "SysObjectsEntity", "entity", "{objectCode:'" + code
				+ "',objectType:'view',systemObject:'sys_systems',dirty:0,properties:[{propName:'id',fieldName:'id',pk:true,sort:1,dirty:0},"
				+ "{propName:'name',fieldName:'name',sort:2,dirty:0,nestedAlias:'same',nested:{sourceProp:'name',targetObjectCode:'test_objects',"
				+ "targetVarName:'codePrefix',varType:'Field',dirty:0}}],queries:[{fieldName:'name',varName:'name',varOperator:'=',dirty:0}],"
				+ "queryGroups:[{groupName:'g',groupInnerRelation:'AND',dirty:0}]}");
		JsonObject soe = param(r, "entity").getAsJsonObject();
		String id = soe.get("id").getAsString();
		try {
			JsonArray p = soe.getAsJsonArray("properties");
			// The saved property ids are read from the returned entity in the order they were
			// sent: id first, then name.
			String idProp = p.get(0).getAsJsonObject().get("id").getAsString(), nameProp = p.get(1).getAsJsonObject().get("id").getAsString();
			Object nestedId = scalar("select id from sys_object_nested where propId=" + nameProp);
			assertNotNull(nestedId);
			assertEquals("AND", scalar("select groupInnerRelation from sys_object_query_group where objectId=" + id));
			Object queryId = scalar("select id from sys_object_query where objectId=" + id);

			// 2 updates, 9 removes, 0 inserts
			c.json("POST", "/CommonEntity.action", "verb", "put", "en", "SysObjectsEntity", "entity", "{id:'" + id + "',objectCode:'" + code
					+ "',objectType:'view',objectName:'改',systemObject:'sys_systems',dirty:2,properties:[{id:'" + idProp + "',propName:'id',dirty:9},"
					+ "{id:'" + nameProp + "',propName:'name',fieldName:'name',caption:'名字',sort:2,dirty:2,nested:{id:'" + nestedId + "',dirty:9}},"
					+ "{propName:'title',fieldName:'title',sort:3,dirty:0}],queries:[{id:'" + queryId + "',dirty:9}]}");
			assertEquals("改", scalar("select objectName from sys_objects where id=" + id));
			// Ordered by sort, only name (with its caption) and the new title (caption null)
			// remain, so the id property was removed.
			assertEquals("[[name, 名字], [title, null]]", rows("select propName, caption from sys_object_props where objectId=" + id + " order by sort"));
			assertEquals(0L, ((Number) scalar("select count(*) from sys_object_nested where id=" + nestedId)).longValue());
			assertEquals(0L, ((Number) scalar("select count(*) from sys_object_query where objectId=" + id)).longValue());
		} finally {
			c.json("POST", "/CommonEntity.action", "verb", "remove", "en", "SysObjectsEntity", "id", id);
		}
		// After the remove, no property, group or object row is left.
		assertEquals("[]", rows("select id from sys_object_props where objectId=" + id + " union all select id from sys_object_query_group where objectId="
				+ id + " union all select id from sys_objects where id=" + id));
	}

	/** a new crash report row for updateSysObject (userId may not be null) */
	private static Map<String, Object> newReport(String appName, Integer userId) {
		// dirty 0 marks the row as new, so updateSysObject inserts it.
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("dirty", 0);
		row.put("appName", appName);
		row.put("userId", userId);
		return row;
	}

	@Test
	public void updateSysObjectSavesTheWholeBatchOrNothing() throws Exception {
		// The service is built on the broker name directly, bypassing HTTP.
		SysObjectsService service = new SysObjectsService("SysObjectsBroker");
		String app = "batch_" + System.nanoTime();
		String count = "select count(*) from sys_crash_report where appName='" + app + "'";
		try {
			try {
				// The first row is valid and the second has a null userId, so the batch must
				// throw.
				service.updateSysObject("test_crash_reports", Arrays.<Map>asList(newReport(app, 1), newReport(app, null)));
				fail("the second row has no userId");
			} catch (Exception expected) {
			}
			// A count of 0 shows the valid first row was not kept either: the batch saved nothing.
			assertEquals(0L, ((Number) scalar(count)).longValue());
			service.updateSysObject("test_crash_reports", Arrays.<Map>asList(newReport(app, 1), newReport(app, 2)));
			assertEquals(2L, ((Number) scalar(count)).longValue());
		} finally {
			query("delete from sys_crash_report where appName='" + app + "'");
		}
	}

	/**
	 * Each row is printed with Arrays.toString and the list joined, e.g. "[[name, 名字], [title,
	 * null]]". An empty result gives "[]".
	 */
	static String rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (Object[] row : query(sql)) {
			rows.add(Arrays.toString(row));
		}
		return rows.toString();
	}
}
