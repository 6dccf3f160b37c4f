/*
 * Runs the organisation, menu, module and profile services over HTTP against seeded rows and
 * checks both the answers and the tables. The field helper reads one field from params.list
 * whether the service sent it as a JSON array or as JSON text, and ids narrows that to the id
 * field. Organisation tests take a fresh id from the newId call, put organisations as lenient JSON
 * lists whose dirty values decide what happens to each entry, and delete their rows in finally.
 * Menu and module tests compare what admin and orgclerk are given.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Organisations, menus, modules and user profiles against the seed: the tree 500 > 501 > 502/503,
 * 500 > 504; admin (role 1, sys.*) and orgclerk (user 500, role 500, office.menus) see different menus and modules.
 */
public class OrganizationsMenusWebTest extends WebTestBase {

	/** the values of one field over the list a service answered, whether it sent the list as JSON or as a string */
	private static List<String> field(JsonObject r, String name) {
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		JsonElement list = r.getAsJsonObject("params").get("list");
		// A primitive list is JSON text and is parsed again; otherwise it is used as the array it
		// already is.
		JsonArray a = list.isJsonPrimitive() ? JsonParser.parseString(list.getAsString()).getAsJsonArray() : list.getAsJsonArray();
		List<String> values = new ArrayList<String>();
		for (JsonElement e : a) {
			values.add(e.getAsJsonObject().get(name).getAsString());
		}
		return values;
	}

	private static List<String> ids(JsonObject r) {
		return field(r, "id");
	}

	private static String putOrgs(Client c, String list) throws Exception {
		// Returns the whole answer as text, so callers look for "success":true or "success":false
		// in it.
		return c.json("POST", "/SysOrganization.action", "verb", "put", "list", list).toString();
	}

	@Test
	public void organizationsTreeNewIdPutAndRemove() throws Exception {
		Client c = new Client().login("admin", "admin123");
		assertTrue(ids(c.json("GET", "/SysOrganization.action", "verb", "list", "target", "children", "pid", "0")).contains("500"));
		// The exact list strings show that children come back in id order, 501 before 504.
		assertEquals("[501, 504]", ids(c.json("GET", "/SysOrganization.action", "verb", "list", "target", "children", "pid", "500")).toString());
		assertEquals("[502, 503]", ids(c.json("GET", "/SysOrganization.action", "verb", "list", "target", "children", "pid", "501")).toString());

		String id = c.json("GET", "/SysOrganization.action", "verb", "get", "target", "newId").getAsJsonObject("params").get("newId").getAsString();
		// A new id above 1000 stays clear of the seeded ids 500 to 504.
		assertTrue(Integer.parseInt(id) > 1000);
		try {
			assertTrue(putOrgs(c, "[{id:'" + id + "',pid:504,code:'T',name:'车队',dirty:0,attributes:["
					+ "{attrName:'isGroup',attrValue:'1',dirty:0},{attrName:'isDepartment',attrValue:'1',dirty:0}]}]").contains("\"success\":true"));
			JsonObject r = c.json("GET", "/SysOrganization.action", "verb", "list");
			assertTrue(ids(r).contains(id));
			// Both attribute rows were saved under the new organisation's id.
			assertEquals(2L, ((Number) scalar("select count(*) from sys_org_attributes where orgId=" + id)).longValue());
			// The attribute ids are needed to update or delete those attributes in the next put.
			Object isGroup = scalar("select id from sys_org_attributes where orgId=" + id + " and attrName='isGroup'");
			Object isDept = scalar("select id from sys_org_attributes where orgId=" + id + " and attrName='isDepartment'");

			// 2 updates the organisation and an attribute, 9 deletes an attribute, 0 adds one
			assertTrue(putOrgs(c, "[{id:'" + id + "',pid:504,code:'T',name:'车队二',dirty:2,attributes:["
					+ "{id:'" + isGroup + "',attrName:'isGroup',attrValue:'true',dirty:2},{id:'" + isDept + "',dirty:9},"
					+ "{attrName:'isCompany',attrValue:'0',dirty:0}]}]").contains("\"success\":true"));
			assertEquals("车队二", scalar("select name from sys_organizations where id=" + id));
			// Traced: isGroup changed from 1 to true, isDepartment deleted, isCompany added with
			// 0, which leaves two rows in name order.
			assertEquals("isCompany=0,isGroup=true", scalar("select group_concat(attrName, '=', attrValue order by attrName) "
					+ "from sys_org_attributes where orgId=" + id));

			// 9 marks it deleted (state 0): it leaves the lists but stays in the table
			assertTrue(putOrgs(c, "[{id:'" + id + "',pid:504,name:'车队二',dirty:9}]").contains("\"success\":true"));
			assertEquals(0, ((Number) scalar("select state from sys_organizations where id=" + id)).intValue());
			assertFalse(ids(c.json("GET", "/SysOrganization.action", "verb", "list", "target", "children", "pid", "504")).contains(id));

			// remove deletes the row outright and takes its attributes with it.
			assertTrue(c.json("POST", "/SysOrganization.action", "verb", "remove", "id", id).get("success").getAsBoolean());
			assertNull(scalar("select id from sys_organizations where id=" + id));
			assertEquals(0L, ((Number) scalar("select count(*) from sys_org_attributes where orgId=" + id)).longValue());
		} finally {
			// Cleanup runs even after a failed assertion; attributes go first, then the
			// organisation.
			query("delete from sys_org_attributes where orgId=" + id);
			query("delete from sys_organizations where id=" + id);
		}
	}

	@Test
	public void organizationsPutThatFailsSavesNothing() throws Exception {
		Client c = new Client().login("admin", "admin123");
		String id = c.json("GET", "/SysOrganization.action", "verb", "get", "target", "newId").getAsJsonObject("params").get("newId").getAsString();
		// the second organisation takes the seeded id 500: the first one and its attribute are rolled back
		assertTrue(putOrgs(c, "[{id:'" + id + "',pid:500,name:'新部门',dirty:0,attributes:[{attrName:'isDepartment',attrValue:'1',dirty:0}]},"
				+ "{id:'500',pid:0,name:'重复',dirty:0}]").contains("\"success\":false"));
		// Neither the new row nor its attribute survives, and seeded 500 keeps its name, so the
		// put as a whole is all or nothing.
		assertNull(scalar("select id from sys_organizations where id=" + id));
		assertEquals(0L, ((Number) scalar("select count(*) from sys_org_attributes where orgId=" + id)).longValue());
		assertEquals("总公司", scalar("select name from sys_organizations where id=500"));
	}

	@Test
	public void menusFollowTheUsersFeatures() throws Exception {
		Client admin = new Client().login("admin", "admin123");
		Client clerk = new Client().login("orgclerk", "clerk123");

		// Each user's menus come from their own session, so admin and clerk get different lists
		// from the same call.
		List<String> adminMenus = ids(admin.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByUserId"));
		assertTrue(adminMenus.containsAll(Arrays.asList("500", "501", "502", "520")));
		assertFalse(adminMenus.contains("510"));
		List<String> clerkMenus = ids(clerk.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByUserId"));
		assertTrue(clerkMenus.containsAll(Arrays.asList("510", "511", "512")));
		assertFalse(clerkMenus.contains("500") || clerkMenus.contains("501"));

		// pluginId narrows the clerk's menus to 511 alone, and admin's menus do not include it.
		assertEquals("[511]", ids(clerk.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByUserIdWithPluginId",
				"pluginId", "notice")).toString());
		assertFalse(ids(admin.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByUserIdWithPluginId",
				"pluginId", "notice")).contains("511"));

		// system gaia picks menus by the system they belong to, not by the user: the clerk's menus
		// 510 to 512 appear for admin, while 520 does not.
		List<String> gaia = ids(admin.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusBelongs", "system", "gaia"));
		assertTrue(gaia.containsAll(Arrays.asList("500", "501", "502", "510", "511", "512")));
		assertFalse(gaia.contains("520"));

		// Children of a parent come back in id order.
		assertEquals("[511, 512]", ids(admin.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByPID", "pid", "510")).toString());
		// Here the userId parameter decides, not the session: the clerk asking for user 1 gets
		// admin's children of 500, and admin asking for user 500 gets none.
		assertEquals("[501, 502]", ids(clerk.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByPIDWithUserId",
				"pid", "500", "userId", "1")).toString());
		assertEquals("[]", ids(admin.json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusByPIDWithUserId",
				"pid", "500", "userId", "500")).toString());
	}

	@Test
	public void menusOfASystemNeedTheSystem() throws Exception {
		// Without the system parameter the call fails with the not-enough-parameters message.
		JsonObject r = new Client().login("admin", "admin123").json("GET", "/SysMenus.action", "verb", "list", "target", "listMenusBelongs");
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("参数不足", r.get("message").getAsString());
	}

	@Test
	public void userModulesFollowTheUsersFeatures() throws Exception {
		Client c = new Client().login("admin", "admin123");
		// Modules are looked up by the userId parameter: user 1 gets system but not office, and
		// user 500 gets office only.
		List<String> admin = field(c.json("GET", "/SysModules.action", "verb", "get", "target", "userModules", "userId", "1"), "name");
		assertTrue(admin.contains("system"));
		assertFalse(admin.contains("office"));
		assertEquals("[office]", field(c.json("GET", "/SysModules.action", "verb", "get", "target", "userModules", "userId", "500"), "name").toString());
	}

	@Test
	public void userModulesNeedAUserId() throws Exception {
		JsonObject r = new Client().login("admin", "admin123").json("GET", "/SysModules.action", "verb", "get", "target", "userModules");
		assertFalse(r.get("success").getAsBoolean());
	}

	@Test
	public void profileKeyIsUpdatedInPlace() throws Exception {
		// Clearing first means the count below can be 1 only if the second update changed the
		// first row instead of adding one.
		query("delete from sys_user_profile where userId=500");
		try {
			Client c = new Client().login("orgclerk", "clerk123");
			JsonObject r = c.json("GET", "/SysUserProfile.action", "verb", "get", "target", "profile", "key", "theme");
			assertTrue(r.get("success").getAsBoolean());
			// An unset key still answers success, just without a value field.
			assertFalse(r.getAsJsonObject("params").has("value"));

			assertTrue(c.json("POST", "/SysUserProfile.action", "verb", "put", "target", "update", "key", "theme", "value", "dark")
					.get("success").getAsBoolean());
			assertTrue(c.json("POST", "/SysUserProfile.action", "verb", "put", "target", "update", "key", "theme", "value", "light")
					.get("success").getAsBoolean());
			assertEquals("light", c.json("GET", "/SysUserProfile.action", "verb", "get", "target", "profile", "key", "theme")
					.getAsJsonObject("params").get("value").getAsString());
			// Two updates of the same key leave a single row holding the last value.
			assertEquals(1L, ((Number) scalar("select count(*) from sys_user_profile where userId=500")).longValue());
		} finally {
			query("delete from sys_user_profile where userId=500");
		}
	}

	@Test
	public void profileUpdateNeedsAKey() throws Exception {
		Client c = new Client().login("orgclerk", "clerk123");
		// Without key the update fails and stores nothing, as the count of rows holding the value
		// shows.
		assertFalse(c.json("POST", "/SysUserProfile.action", "verb", "put", "target", "update", "value", "dark").get("success").getAsBoolean());
		assertEquals(0L, ((Number) scalar("select count(*) from sys_user_profile where userId=500 and keyValue='dark'")).longValue());
	}
}
