/*
 * Runs CommonEntity.action, CommonData.action and two library classes against the running webapp
 * and its database, always as a logged-in admin client. The CRUD test takes each entity through
 * the same cycle of put, list, update, get, remove and a final get. The other tests check a
 * mapping from servlet config, table paging and CSV export over seeded rows, a save through
 * GAIACommonService, and feature expression parsing. param, column and assertFailed come from
 * SysObjectsWebTest. query and scalar take SQL strings, and rows they insert are removed in
 * finally blocks.
 */
package com.jalrelia.gaia.web;

import static com.jalrelia.gaia.web.SysObjectsWebTest.assertFailed;
import static com.jalrelia.gaia.web.SysObjectsWebTest.column;
import static com.jalrelia.gaia.web.SysObjectsWebTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.jalrelia.gaia.biz.entities.SysFeaturesEntity;
import com.jalrelia.gaia.biz.services.GAIACommonService;
import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * CommonEntity.action: put/get/list/remove with en= for the seven entities the servlet maps and the one
 * WEB-INF/common-servlet-config.xml adds; as=table and the CSV export over the seeded system object test_crash_reports.
 */
public class CommonEntityWebTest extends WebTestBase {

	@Test
	public void putGetListRemoveEachEntity() throws Exception {
		// login returns the client itself, so the session it opens carries every request in this
		// test.
		Client c = new Client().login("admin", "admin123");
		// Keeps the last eight decimal digits of nanoTime so codes and names differ between runs,
		// e.g. 123456789012 gives 56789012 and a data code of X56789012.
		String n = String.valueOf(System.nanoTime() % 100000000);
		// The crash report row has no n in it, so every run inserts an identical row that differs
		// only in the id the server assigns.
		String[][] cases = { // entity, new row, field changed by the update
				{ "SysCodeDataEntity", "{catalog:'test.tmp',dataCode:'X" + n + "',dataValue:'v',sort:1}", "dataValue" },
				{ "SysObjectsEntity", "{objectCode:'test_tmp" + n + "',objectType:'view',systemObject:'sys_systems'}", "objectName" },
				{ "SysCodeMngrEntity", "{codeName:'test.tmp" + n + "',expression:'[]',enabled:true}", "expression" },
				{ "SysFeaturesEntity", "{module:'test',category:'action',name:'t',code:'test.tmp" + n + "',enabled:true}", "name" },
				{ "SysRolesEntity", "{name:'test-tmp" + n + "',code:'t',enabled:true}", "remark" },
				{ "SysCrashReportEntity", "{appName:'test-tmp',appVersion:'1',report:'r'}", "report" },
				{ "SysSystemsEntity", "{name:'test-tmp" + n + "',title:'t',enabled:true}", "title" } };
		for (String[] t : cases) {
			// The put carries no id, so the response's params.entity is the stored row, and its id
			// is what the later steps look up.
			JsonObject ent = param(c.json("POST", "/CommonEntity.action", "verb", "put", "en", t[0], "entity", t[1]), "entity").getAsJsonObject();
			String id = ent.get("id").getAsString();
			// The entity name is the assertion message, so a failure names the entity whose list
			// lacked the new id.
			assertTrue(t[0], column(param(c.json("GET", "/CommonEntity.action", "verb", "list", "en", t[0]), "list"), "id").contains(id));

			// The whole returned row is sent back with dirty set and one field changed; the get
			// below proves the row with this id now holds the new value.
			ent.addProperty("dirty", 2);
			ent.addProperty(t[2], "changed " + n);
			assertTrue(c.json("POST", "/CommonEntity.action", "verb", "put", "en", t[0], "entity", ent.toString()).get("success").getAsBoolean());
			JsonObject got = param(c.json("GET", "/CommonEntity.action", "verb", "get", "en", t[0], "id", id), "entity").getAsJsonObject();
			// With n = 56789012 the field must read "changed 56789012".
			assertEquals(t[0], "changed " + n, got.get(t[2]).getAsString());

			assertTrue(c.json("POST", "/CommonEntity.action", "verb", "remove", "en", t[0], "id", id).get("success").getAsBoolean());
			// After a remove, get still succeeds but its entity is JSON null rather than an error
			// response.
			assertTrue(t[0], param(c.json("GET", "/CommonEntity.action", "verb", "get", "en", t[0], "id", id), "entity").isJsonNull());
		}
		// An en the servlet does not map must come back as a failed response, not as an empty
		// list.
		assertFailed(c.json("GET", "/CommonEntity.action", "verb", "list", "en", "SysNopeEntity"));
	}

	@Test
	public void mappingFromCommonServletConfig() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Rows 206 and 201 are seeded; SysObjectPropsEntity is not one of the seven entities
		// above, so this exercises the mapping the config file adds.
		JsonObject prop = param(c.json("GET", "/CommonEntity.action", "verb", "get", "en", "SysObjectPropsEntity", "id", "206"), "entity")
				.getAsJsonObject();
		assertEquals("stamp", prop.get("propName").getAsString());
		// Filtering by objectId 201 must return exactly these four props, in this order.
		assertEquals("[id, objectCode, objectType, objectName]",
				column(param(c.json("GET", "/CommonEntity.action", "verb", "list", "en", "SysObjectPropsEntity", "objectId", "201"), "list"), "propName")
						.toString());
	}

	@Test
	public void tablePageAndCsvExport() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// index is zero-based. With 4 matching rows and size 3, there are ceil(4/3) = 2 pages, and
		// index 1 is the second page, which holds only the fourth row, id 200.
		JsonObject r = c.json("GET", "/CommonEntity.action", "verb", "list", "as", "table", "objectCode", "test_crash_reports", "appName", "shop",
				"index", "1", "size", "3");
		assertEquals("[200]", column(param(r, "list"), "id").toString());
		assertEquals("{\"index\":1,\"size\":3,\"total\":2,\"count\":4}", param(r, "pagination").toString());
		// An unknown objectCode gives success false instead of an exception page.
		assertFalse(c.json("GET", "/CommonEntity.action", "verb", "list", "as", "table", "objectCode", "no_such_object").get("success").getAsBoolean());

		// call is used rather than json because the body is CSV, read from c.body and c.last.
		c.call("GET", "/CommonEntity.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "crm");
		assertEquals("attachment; filename=\"export.csv\"", c.last.getHeaderField("Content-Disposition"));
		// The bytes are decoded as GBK. split drops trailing empty strings, so a final newline
		// does not count as a line; the row with id 205 is the second line.
		String[] lines = new String(c.body, Charset.forName("GBK")).split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[1], lines[1].startsWith("\"205\",\"crm\",\"2.0\",\"Android\",\"admin\""));

		// a quote in a value is doubled, as CSV readers expect
		query("REPLACE INTO sys_crash_report (id, appName, appVersion, deviceType, userId, account, stamp) VALUES (206, 'quoted', '1.0', 'Pad 10\"', 1, 'admin', '2024-03-07 10:00:00')");
		// Row 206 is written with REPLACE, so a row left behind by an interrupted run does not
		// make the insert fail.
		try {
			c.call("GET", "/CommonEntity.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "quoted");
			// The device value Pad 10" must appear as the quoted field "Pad 10""", with the inner
			// quote doubled.
			assertTrue(new String(c.body, Charset.forName("GBK")).contains(",\"Pad 10\"\"\","));
			// CommonData.action's export must escape quotes the same way.
			c.call("GET", "/CommonData.action", "verb", "export", "objectCode", "test_crash_reports", "appName", "quoted");
			assertTrue(new String(c.body, Charset.forName("GBK")).contains(",\"Pad 10\"\"\","));
		} finally {
			query("delete from sys_crash_report where id=206");
		}
	}

	/** a row of the environments' statements in an entity that is no GAIAEntity */
	static class PlainEnvironment extends BaseEntity {
		/**
		 * varName is unique per instance. remark stays null, and the fields are named like the
		 * sys_environments columns that the test reads back.
		 */
		String varName = "plain." + System.nanoTime(), varValue = "plain", remark;
	}

	@Test
	public void commonServiceSavesAnEntityThatIsNoGAIAEntity() throws Exception {
		PlainEnvironment env = new PlainEnvironment();
		try {
			// The service is built from the broker name alone. updateEntity must return true, and
			// the row must then be found by varName with varValue plain.
			assertTrue(new GAIACommonService("SysEnvironmentsBroker").updateEntity(env));
			assertEquals("plain", scalar("select varValue from sys_environments where varName='" + env.varName + "'"));
		} finally {
			// Deletes by the same generated varName whether or not the save worked.
			query("delete from sys_environments where varName='" + env.varName + "'");
		}
	}

	@Test
	public void featureExpressionFillsAVariableAfterAnEmptyOne() {
		SysFeaturesEntity feature = new SysFeaturesEntity();
		// Three placeholders in a row: one bound to an empty string, one to null, one to the
		// number 7.
		feature.setExpression("${empty}${none}-${id}");
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("empty", "");
		variables.put("none", null);
		variables.put("id", 7);
		feature.parseExpression(variables);
		// The empty and null variables both render as nothing, while ${id} after them is still
		// replaced, giving "-7".
		assertEquals("-7", feature.getParsedExpression());
	}
}
