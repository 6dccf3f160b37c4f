/*
 * Drives SysUsers.action over HTTP as different seeded accounts, checking both the JSON replies
 * and the database rows and sys_logs text each target leaves. get and post put the verb first and
 * pass key/value pairs, while array and values turn list replies into comma-joined strings for
 * short assertions. Before each test, the seeded accounts get their passwords and status back, so
 * tests that change a password or close an account leave nothing behind. Tests that flip
 * password.encryption, mutex.session.enabled or sso.enabled restore them in finally. The mutex
 * test also restarts the request filter, before and after, because the filter reads that flag when
 * it starts.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Before;
import org.junit.Test;

/**
 * SysUsersServlet: every get/list/put/remove target on the users, roles, groups, devices and
 * fingerprints seeded in src/test/data/seed.sql (ids 100..199), the feature-code check of the filter,
 * the mutex session and SSO mode.
 */
public class SysUsersServletTest extends WebTestBase {

	private static final String URL = "/SysUsers.action";

	/** every seeded account gets back its password <name>123 and status 1 */
	@Before
	public void resetAccounts() throws Exception {
		// Each password becomes md5 of the account plus 123; dave, for example, gets
		// md5('dave123'). This matches the MD5 encryption that passwordTargets restores.
		query("update sys_users set passwd = md5(concat(account, '123')), status = 1 where id between 100 and 106");
	}

	private static JsonObject get(Client c, String verb, String... kv) throws Exception {
		// Sends the pairs verb, <verb>, followed by kv. For example, get(c, "get", "target", "x")
		// sends verb=get and target=x.
		return c.json("GET", URL, concat(new String[] { "verb", verb }, kv));
	}

	private static JsonObject post(Client c, String verb, String... kv) throws Exception {
		return c.json("POST", URL, concat(new String[] { "verb", verb }, kv));
	}

	/**
	 * Order is kept: every element of a comes before those of b.
	 */
	private static String[] concat(String[] a, String[] b) {
		List<String> all = new ArrayList<String>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new String[0]);
	}

	/** params.<name> as an array, whether the servlet put a JSON string or the list itself */
	private static JsonArray array(JsonObject r, String name) {
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		JsonElement e = r.getAsJsonObject("params").get(name);
		// A primitive is parsed as JSON text. Either way the value must be an array.
		return e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonArray() : e.getAsJsonArray();
	}

	private static String values(JsonArray list, String field) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : list) {
			// With field null the elements themselves are strings; otherwise that field of each
			// object is taken. Results are comma-joined, e.g. "alice,bob", and an empty list gives
			// "".
			sb.append(sb.length() > 0 ? "," : "").append(field == null ? e.getAsString() : e.getAsJsonObject().get(field).getAsString());
		}
		return sb.toString();
	}

	private static void assertFails(JsonObject r, String message) {
		assertFalse(r.toString(), r.get("success").getAsBoolean());
		// The message only has to contain the expected text.
		assertTrue(r.toString(), r.get("message").getAsString().contains(message));
	}

	private static String lastLog(int userId) throws Exception {
		// The highest id for the user is taken as their latest log entry. The result is null when
		// the user has no rows.
		return (String) scalar("select description from sys_logs where userId = " + userId + " order by id desc limit 1");
	}

	private static String members(int groupId) throws Exception {
		// Members come ordered by userId, e.g. "104,105". String.valueOf turns an empty group's
		// SQL null into "null".
		return String.valueOf(scalar("select group_concat(userId order by userId) from sys_user_groups where groupId = " + groupId));
	}

	@Test
	public void getTargets() throws Exception {
		Client dave = new Client().login("dave", "dave123");
		assertEquals("token-1", values(array(get(dave, "get", "target", "isDeviceRegister", "deviceToken", "token-1"), "list"), "deviceToken"));
		// token-3 is not registered to dave, so the lookup fails.
		assertFalse(get(dave, "get", "target", "isDeviceRegister", "deviceToken", "token-3").get("success").getAsBoolean());

		assertTrue(get(dave, "get", "target", "doesUserOwnFeature", "featureCode", "docs.view").get("success").getAsBoolean());
		assertFalse(get(dave, "get", "target", "doesUserOwnFeature", "featureCode", "docs.edit").get("success").getAsBoolean());
		// With no featureCode the failure message names the missing parameter.
		assertFails(get(dave, "get", "target", "doesUserOwnFeature"), "featureCode");

		assertTrue(get(dave, "get", "target", "doesGroupIncludeUser", "groupName", "team-a", "userId", "101").get("success").getAsBoolean());
		// User 102 is not in team-a, and the message names the group.
		assertFails(get(dave, "get", "target", "doesGroupIncludeUser", "groupName", "team-a", "userId", "102"), "team-a");

		String xml = get(dave, "get", "target", "getUserPluginXML").getAsJsonObject("params").get("xml").getAsString();
		assertTrue(xml, xml.contains("<plugin name=\"docs\" title=\"文档模块\" url=\"docs/index.html\"/>"));

		// The entity arrives as a JSON string and is parsed here.
		JsonObject bob = JsonParser.parseString(get(dave, "get", "account", "bob").getAsJsonObject("params").get("entity").getAsString()).getAsJsonObject();
		assertEquals("101", bob.get("id").getAsString());
		assertEquals("Bob", bob.get("name").getAsString());
	}

	@Test
	public void listTargets() throws Exception {
		Client dave = new Client().login("dave", "dave123");
		assertEquals("右手食指", values(array(get(dave, "list", "target", "listCurrentUserFingerPrint"), "list"), "name"));
		assertEquals("token-1,token-2", values(array(get(dave, "list", "target", "listCurrentUserDevices"), "list"), "deviceToken"));
		// The project filter narrows dave's two devices to the crm one.
		assertEquals("token-2", values(array(get(dave, "list", "target", "listCurrentUserDevices", "project", "crm"), "list"), "deviceToken"));
		// ids is sent as JSON array text.
		assertEquals("alice,carol", values(array(get(dave, "list", "target", "listUsersByIds", "ids", "[100,102]"), "list"), "account"));
		assertEquals("alice,bob", values(array(get(dave, "list", "target", "listUsersByGroup", "groupId", "100"), "list"), "account"));
		assertEquals("carol", values(array(get(dave, "list", "target", "listUsersByGroupName", "groupName", "team-b"), "list"), "account"));
		assertEquals("alice,bob", values(array(get(dave, "list", "target", "listUsersByRole", "roleId", "100"), "list"), "account"));
		// This target answers with plain strings under accounts, so no field is given.
		assertEquals("alice,bob", values(array(get(dave, "list", "target", "listUsersByStaff", "staffId", "6001"), "accounts"), null));
		// the disabled feature docs.off is left out
		assertEquals("docs.edit,docs.view", values(array(get(dave, "list", "target", "listUsersFeatureSet", "userId", "100"), "list"), "code"));
		// default list: the system view sys_users_view, filtered by its Simple queries (account like, staffId =)
		assertEquals("alice,bob", values(array(get(dave, "list", "account", "%", "staffId", "6001"), "list"), "account"));
		// "%" matches both accounts while "bo" selects only bob.
		assertEquals("bob", values(array(get(dave, "list", "account", "bo", "staffId", "6001"), "list"), "account"));

		assertFails(get(dave, "list", "target", "listUsersByGroup"), "groupId");
		assertFails(get(dave, "list", "target", "listUsersByRole"), "roleId");
		assertFails(get(dave, "list", "target", "listUsersFeatureSet"), "userId");
	}

	@Test
	public void passwordTargets() throws Exception {
		Client gina = new Client().login("gina", "gina123");
		// A wrong old password fails with the change-password error.
		assertFails(post(gina, "put", "target", "changePassword", "oldPassword", "wrong", "newPassword", "x", "behavior", "encryption"), "修改口令失败");
		assertTrue(post(gina, "put", "target", "changePassword", "oldPassword", "gina123", "newPassword", "gina456", "behavior", "encryption")
				.get("success").getAsBoolean());
		// With behavior=encryption the new password is stored as its md5.
		assertEquals(1L, ((Number) scalar("select count(*) from sys_users where id = 106 and passwd = md5('gina456')")).longValue());
		assertEquals("修改口令", lastLog(106));
		new Client().login("gina", "gina456");

		// resetPassword encrypts as password.encryption says; the account must then set a new password (status 2)
		String[][] encryptions = { { "PLAIN", "'pw-plain'" }, { "SHA1", "sha1('pw-sha1')" }, { "MD5", "md5('pw-md5')" } };
		try {
			for (String[] e : encryptions) {
				setting().putProperty("password.encryption", e[0]);
				// Derives the password from the name, e.g. SHA1 gives "pw-sha1", matching the
				// expression in e[1].
				String password = "pw-" + e[0].toLowerCase();
				assertTrue(post(gina, "put", "target", "resetPassword", "account", "carol", "password", password, "behavior", "encryption")
						.get("success").getAsBoolean());
				assertEquals(e[0], 1L, ((Number) scalar("select count(*) from sys_users where id = 102 and status = 2 and passwd = " + e[1])).longValue());
				new Client().login("carol", password);
			}
		} finally {
			// MD5 is put back because resetAccounts writes md5 passwords.
			setting().putProperty("password.encryption", "MD5");
		}
		// The latest log for gina (106) describes the last reset done in the loop.
		assertEquals("gina重置为了carol的登录口令", lastLog(106));
		assertFails(post(gina, "put", "target", "resetPassword", "account", "nobody", "password", "x"), "账号不存在");
		assertFails(post(gina, "put", "target", "resetPassword", "password", "x"), "account");
	}

	@Test
	public void userFieldAndFingerprintTargets() throws Exception {
		// Clears erin's name, ext fields and fingerprints so the values checked below start from
		// known rows.
		query("update sys_users set name = 'Erin', ext1 = null, ext2 = null, ext3 = null, ext4 = null where id = 104");
		query("delete from sys_user_fingerprint where userId = 104");
		Client erin = new Client().login("erin", "erin123");
		assertTrue(post(erin, "put", "target", "changeName", "newName", "艾琳").get("success").getAsBoolean());
		for (int i = 1; i <= 4; i++) {
			assertTrue(post(erin, "put", "target", "updateExt" + i, "ext" + i, "e" + i).get("success").getAsBoolean());
		}
		assertEquals("艾琳|e1|e2|e3|e4", scalar("select concat_ws('|', name, ext1, ext2, ext3, ext4) from sys_users where id = 104"));
		assertTrue(post(erin, "put", "target", "updateExts", "ext1", "a", "ext2", "b", "ext4", "d").get("success").getAsBoolean());
		// updateExts writes only the fields sent and nulls the one left out: ext3, set to e3
		// above, is now null, so "ext3 is null" gives 1.
		assertEquals("a|b|d|1", scalar("select concat_ws('|', ext1, ext2, ext4, ext3 is null) from sys_users where id = 104"));
		assertFails(post(erin, "put", "target", "changeName"), "用户名称不允许为空");

		// Disables gina (106). resetAccounts sets the status back to 1 before the next test.
		assertTrue(post(erin, "put", "target", "changeEnable", "id", "106", "status", "0").get("success").getAsBoolean());
		assertEquals(0, ((Number) scalar("select status from sys_users where id = 106")).intValue());
		assertFails(post(erin, "put", "target", "changeEnable", "id", "106"), "需要用户id和状态");

		// fingerprints: upload (base64), rename by id, remove by fingerId
		String id = post(erin, "put", "target", "uploadFingerPrint", "userId", "104", "name", "左手拇指", "fingerPrint", "RlAtMTA0")
				.getAsJsonObject("params").get("entity").getAsString();
		// cast(... as char) reads the stored fingerprint bytes as text so they can be compared.
		assertEquals("左手拇指|FP-104", scalar("select concat_ws('|', name, cast(fingerPrint as char)) from sys_user_fingerprint where userId = 104"));
		// Passing an existing id with only a name renames the row and keeps its fingerprint bytes.
		assertTrue(post(erin, "put", "target", "uploadFingerPrint", "id", id, "name", "左手食指").get("success").getAsBoolean());
		assertEquals("左手食指|FP-104", scalar("select concat_ws('|', name, cast(fingerPrint as char)) from sys_user_fingerprint where id = " + id));
		assertEquals("左手食指", values(array(get(erin, "list", "target", "listCurrentUserFingerPrint"), "list"), "name"));
		assertTrue(post(erin, "put", "target", "removeFingerPrint", "fingerId", id).get("success").getAsBoolean());
		assertEquals(0L, ((Number) scalar("select count(*) from sys_user_fingerprint where userId = 104")).longValue());
		// With neither userId nor id the upload fails.
		assertFalse(post(erin, "put", "target", "uploadFingerPrint", "name", "no user").get("success").getAsBoolean());
	}

	@Test
	public void deviceTargets() throws Exception {
		query("delete from sys_user_devices where userId = 104");
		Client erin = new Client().login("erin", "erin123");
		assertTrue(post(erin, "put", "target", "registerDevice", "entity", "{\"deviceToken\":\"e-1\",\"deviceType\":\"iOS\",\"project\":\"gaia\"}")
				.get("success").getAsBoolean());
		assertTrue(post(erin, "put", "target", "registerDevice", "entity", "{\"deviceToken\":\"e-2\",\"deviceType\":\"Android\",\"project\":\"gaia\"}")
				.get("success").getAsBoolean());
		// the same token registered again replaces the earlier row
		assertTrue(post(erin, "put", "target", "registerDevice", "entity", "{\"deviceToken\":\"e-1\",\"deviceType\":\"Android\",\"project\":\"crm\"}")
				.get("success").getAsBoolean());
		// e-1 now carries the type and project of its second registration, and only two rows exist
		// for erin.
		assertEquals("e-1:Android:crm,e-2:Android:gaia", scalar("select group_concat(concat_ws(':', deviceToken, deviceType, project) order by deviceToken) "
				+ "from sys_user_devices where userId = 104"));
		// An entity with no deviceToken is refused.
		assertFalse(post(erin, "put", "target", "registerDevice", "entity", "{\"deviceType\":\"iOS\"}").get("success").getAsBoolean());

		Object id = scalar("select id from sys_user_devices where userId = 104 and deviceToken = 'e-2'");
		// One device is removed by row id and the other by token through the remove verb.
		assertTrue(post(erin, "put", "target", "unregisterDevice", "id", id.toString()).get("success").getAsBoolean());
		assertTrue(post(erin, "remove", "target", "removeUserDevice", "deviceToken", "e-1").get("success").getAsBoolean());
		assertEquals(0L, ((Number) scalar("select count(*) from sys_user_devices where userId = 104")).longValue());
		// The seeded devices 100..102 of other users are untouched.
		assertEquals(3L, ((Number) scalar("select count(*) from sys_user_devices where id between 100 and 102")).longValue());
	}

	@Test
	public void groupTargets() throws Exception {
		// Empties groups 102 and 103 first so the member lists below are exact.
		query("delete from sys_user_groups where groupId in (102, 103)");
		Client erin = new Client().login("erin", "erin123");
		assertTrue(post(erin, "put", "target", "assignUserToGroup", "groupId", "102", "userIds", "[104,105,106]").get("success").getAsBoolean());
		assertTrue(post(erin, "put", "target", "unassignUserFromGroup", "groupId", "102", "userIds", "[106]").get("success").getAsBoolean());
		assertEquals("104,105", members(102));
		assertTrue(post(erin, "put", "target", "copyUserToGroup", "groupId", "103", "userIds", "[104]").get("success").getAsBoolean());
		// Moving 105 takes it out of 102 and into 103, while the copy left 104 in both groups.
		assertTrue(post(erin, "put", "target", "moveUserToGroup", "sourceGroupId", "102", "groupId", "103", "userIds", "[105]").get("success").getAsBoolean());
		assertEquals("104", members(102));
		assertEquals("104,105", members(103));
		// Without groupId the assignment fails.
		assertFalse(post(erin, "put", "target", "assignUserToGroup", "userIds", "[104]").get("success").getAsBoolean());
	}

	@Test
	public void accountTargetsAndDefaultPutAndRemove() throws Exception {
		Client erin = new Client().login("erin", "erin123");
		assertTrue(post(erin, "put", "target", "closeAccount", "account", "gina").get("success").getAsBoolean());
		assertEquals("erin关闭了gina的账号", lastLog(104));
		// While closed, gina cannot log in even with the right password.
		assertFails(new Client().json("POST", "/login", "account", "gina", "password", "gina123"), "账号或口令错误");
		assertTrue(post(erin, "put", "target", "openAccount", "account", "gina").get("success").getAsBoolean());
		assertEquals("erin启用了gina的账号", lastLog(104));
		new Client().login("gina", "gina123");
		assertFails(post(erin, "put", "target", "closeAccount", "account", "nobody"), "账号不存在");

		// default put: a new user (dirty 0) is inserted, the same with dirty 2 updated; then removeUser
		query("delete from sys_users where account = 'newuser'");
		assertTrue(post(erin, "put", "entity", "{\"account\":\"newuser\",\"name\":\"New\",\"passwd\":\"new123\",\"staffId\":6100}", "behavior", "encryption")
				.get("success").getAsBoolean());
		// The id is null unless the insert stored the md5 of the password and the given staffId.
		Object id = scalar("select id from sys_users where account = 'newuser' and passwd = md5('new123') and staffId = 6100");
		assertNotNull(id);
		assertEquals("erin更新了newuser的账号信息", lastLog(104));
		// the servlet clears the operator's login after saving a user (SessionHelper.clearHttpSessionCache)
		erin = new Client().login("erin", "erin123");
		assertTrue(post(erin, "put", "entity", "{\"id\":\"" + id + "\",\"dirty\":2,\"account\":\"newuser\",\"name\":\"Renamed\",\"status\":1}")
				.get("success").getAsBoolean());
		// The update payload has no staffId or passwd. The row ends with name Renamed, staffId 0
		// and the old password hash unchanged (1).
		assertEquals("Renamed|0|1", scalar("select concat_ws('|', name, staffId, passwd = md5('new123')) from sys_users where id = " + id));
		erin = new Client().login("erin", "erin123");
		// An insert using the existing account dave is refused.
		assertFalse(post(erin, "put", "entity", "{\"account\":\"dave\"}").get("success").getAsBoolean());

		assertTrue(post(erin, "remove", "target", "removeUser", "id", id.toString()).get("success").getAsBoolean());
		assertEquals(0L, ((Number) scalar("select count(*) from sys_users where id = " + id)).longValue());
		// The removal log names the row by sys_users.id.
		assertEquals("erin删除了账号sys_users.id=" + id + "账号信息", lastLog(104));
	}

	@Test
	public void featureCodeCheckOfTheFilter() throws Exception {
		// SysObjects.action needs feature sys.objects: the admin has it, alice (role editors) has not
		JsonObject r = new Client().login("admin", "admin123").json("GET", "/SysObjects.action", "verb", "listProviders");
		// Here the list comes as a JSON string, so contains checks its text.
		assertTrue(r.get("params").getAsJsonObject().get("list").getAsString().contains("GAIA.biz"));
		Client alice = new Client().login("alice", "alice123");
		alice.call("GET", "/SysObjects.action", "verb", "listProviders");
		assertEquals(500, alice.status);
		// The refusal surfaces as a 500 whose body names AccessDenyException.
		assertTrue(new String(alice.body, "UTF-8").contains("AccessDenyException"));
	}

	/** re-initialises the request filter, which reads mutex.session.enabled when it starts */
	private static void restartFilter() throws Exception {
		FilterHolder holder = webapp.getServletHandler().getFilter("RESTfulActionFilter");
		// Stopping, starting and initialising the holder runs the filter's init again with the
		// current settings.
		holder.stop();
		holder.start();
		holder.initialize();
	}

	@Test
	public void mutexSessionTimesOutTheFirstLogin() throws Exception {
		setting().putProperty("mutex.session.enabled", "true");
		try {
			// Restarted after the flag is set, so the filter starts with mutex sessions on.
			restartFilter();
			Client first = new Client().login("erin", "erin123");
			assertTrue(get(first, "get", "account", "erin").get("success").getAsBoolean());
			Client second = new Client().login("erin", "erin123");
			first.call("GET", URL, "verb", "get", "account", "erin");
			// The first session of the same account is now answered with a 302 and the timeout
			// header, while the second keeps working.
			assertEquals(302, first.status);
			assertEquals("true", first.last.getHeaderField("timeout"));
			assertTrue(get(second, "get", "account", "erin").get("success").getAsBoolean());
			// Only one mutex-session row for erin has state 1.
			assertEquals(1L, ((Number) scalar("select count(*) from sys_mutex_session where account = 'erin' and state = 1")).longValue());
		} finally {
			setting().putProperty("mutex.session.enabled", "false");
			// Restarted again after the flag is cleared, so later tests run with mutex sessions
			// off.
			restartFilter();
		}
	}

	@Test
	public void ssoModeKeepsTheSessionInSysSessions() throws Exception {
		// Clears frank's stored sessions so the lookup below finds only this login.
		query("delete from sys_sessions where account = 'frank'");
		setting().putProperty("sso.enabled", "true");
		try {
			Client frank = new Client().login("frank", "frank123");
			String sessionId = null;
			// Scans every Set-Cookie header and takes the un.session value up to the first ';'. If
			// there is none, sessionId stays null.
			for (String cookie : frank.last.getHeaderFields().get("Set-Cookie")) {
				if (cookie.startsWith("un.session=")) {
					sessionId = cookie.substring("un.session=".length(), cookie.indexOf(';'));
				}
			}
			// The stored row must hold the same session id, with a timeOut of 30.
			assertEquals(sessionId, scalar("select sessionId from sys_sessions where account = 'frank' and timeOut = 30"));
			// the un.session cookie alone is a login
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/Session.action?verb=get&target=currentUser").openConnection();
			// Redirects are not followed, so a redirect to login would show as a status other than
			// 200.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Cookie", "un.session=" + sessionId);
			assertEquals(200, conn.getResponseCode());
			// The Scanner with the \A delimiter reads the whole response as one token.
			assertTrue(new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("frank"));
		} finally {
			setting().putProperty("sso.enabled", "false");
			query("delete from sys_sessions where account = 'frank'");
		}
	}
}
