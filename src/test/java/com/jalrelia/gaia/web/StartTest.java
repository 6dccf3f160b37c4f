/*
 * Runs against the webapp started by WebTestBase. It checks that the app is up with its settings
 * and the GAIA.biz session registry, and it exercises login, logout and wrong credentials through
 * the Client helper. It also covers counting failed logins, how the request filter answers
 * anonymous browsers, clients and users lacking a feature, and the Session, ServerInfo and
 * SysEnvironment endpoints. Finally it saves a message with child receivers directly through
 * SysMessagesService. Tests that change a setting or add rows undo it in finally blocks, so later
 * tests see the seeded state.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesReceiversEntity;
import com.jalrelia.gaia.biz.services.SysMessagesService;
import com.jalrelia.gaia.dal.services.SqlSessionPool;

import java.util.Arrays;

import org.junit.Test;

/** The start: the webapp in Jetty on MariaDB, login, the request filter and the session jobs. */
public class StartTest extends WebTestBase {

	@Test
	public void appStartsWithSettingAndSessionProvider() {
		assertTrue(webapp.isAvailable());
		assertNotNull(setting());
		// The registry names include GAIA.biz only if the data-session provider was registered
		// when the app started.
		assertTrue(Arrays.asList(SqlSessionPool.getInstance().getRegistryNames()).contains("GAIA.biz"));
	}

	@Test
	public void loginLogoutAndWrongPassword() throws Exception {
		Client c = new Client().login("admin", "admin123");
		assertEquals("admin", c.json("GET", "/Session.action", "verb", "get", "target", "currentUser")
				.getAsJsonObject("params").getAsJsonObject("currentUser").get("account").getAsString());
		assertTrue(c.json("GET", "/logout").get("success").getAsBoolean());
		// After logout the same cookies no longer give access. Any status of 300 or above passes,
		// whether a redirect or an error.
		c.call("GET", "/Session.action", "verb", "get", "target", "currentUser");
		assertTrue(c.status >= 300);

		// A wrong password for a real account and an unknown account both come back with success
		// false.
		assertFalse(new Client().json("POST", "/login", "account", "admin", "password", "wrong").get("success").getAsBoolean());
		assertFalse(new Client().json("POST", "/login", "account", "nobody", "password", "x").get("success").getAsBoolean());

		// a login gives the browser's session a new id
		c = new Client().login("guest", "guest");
		String sessionId = c.cookies.get("JSESSIONID");
		assertNotNull(sessionId);
		// login returns the same Client, so this compares the guest session id with the one that
		// Client holds after logging in again as admin.
		assertFalse(sessionId.equals(c.login("admin", "admin123").cookies.get("JSESSIONID")));
	}

	@Test
	public void failedLoginsAreCountedWhenWarningLineIsOn() throws Exception {
		setting().putProperty("auth.failed.warning.enabled", "true");
		try {
			new Client().json("POST", "/login", "account", "guest", "password", "bad");
			// Exactly one row is expected for one failed attempt. The finally block deletes
			// guest's rows so the count starts at zero next time.
			assertEquals(1L, ((Number) scalar("select count(*) from sys_auth_failed_warning_line where account='guest'")).longValue());
		} finally {
			// The flag is set to false rather than to an earlier value, so other tests that need
			// it must set it themselves.
			setting().putProperty("auth.failed.warning.enabled", "false");
			query("delete from sys_auth_failed_warning_line where account='guest'");
		}
	}

	@Test
	public void filterRedirectsBrowserRefusesClientAndChecksFeatureCode() throws Exception {
		Client browser = new Client();
		browser.call("GET", "/SysUsers.action", "verb", "get");
		// A request with no user-agent set is answered as a browser: a 302 redirect to the login
		// page.
		assertEquals(302, browser.status);
		assertTrue(browser.last.getHeaderField("Location").endsWith("/login.html"));

		Client client = new Client();
		// With this user-agent the filter does not redirect. It answers 401 and sets a timeout
		// header.
		client.userAgent = "JalreLia Client 2.0";
		client.call("GET", "/SysUsers.action", "verb", "get");
		assertEquals(401, client.status);
		assertEquals("true", client.last.getHeaderField("timeout"));

		Client guest = new Client().login("guest", "guest");
		guest.call("GET", "/Console.action", "verb", "put", "target", "dictionary", "action", "clear");
		// Guest is logged in but lacks the feature for this Console action, so the call fails with
		// 500. The next request shows the session survives the refusal.
		assertEquals(500, guest.status);
		assertTrue(guest.json("GET", "/Session.action", "verb", "get", "target", "currentUser").get("success").getAsBoolean());
	}

	@Test
	public void currentUserHasItsFeatures() throws Exception {
		JsonObject params = new Client().login("admin", "admin123")
				.json("GET", "/Session.action", "verb", "get", "target", "currentUser").getAsJsonObject("params");
		// Admin's seeded features number exactly 3.
		assertEquals(3, params.getAsJsonArray("features").size());
		// The serialized current user carries no passwd field.
		assertFalse(params.getAsJsonObject("currentUser").has("passwd"));
	}

	@Test
	public void serverInfoEnvironmentAndSupportedTargets() throws Exception {
		Client c = new Client().login("admin", "admin123");
		assertEquals("1.0", c.json("GET", "/ServerInfo.action", "verb", "get").getAsJsonObject("params").get("version").getAsString());
		assertTrue(c.json("GET", "/ServerInfo.action", "verb", "get", "target", "getMemoryConsume").getAsJsonObject("params").has("max"));
		assertTrue(c.json("GET", "/ServerInfo.action", "verb", "get", "target", "healthCheck").get("success").getAsBoolean());
		assertEquals("3", c.json("GET", "/SysEnvironment.action", "verb", "get", "vname", "auth.failed.chance")
				.getAsJsonObject("params").getAsJsonObject("entity").get("varValue").getAsString());
		assertTrue(c.json("GET", "/SysUsers.action", "verb", "listSupportTargets", "target", "put").toString().contains("changePassword"));
	}

	@Test
	public void saveRulesInsertUpdateAndRemoveChild() throws Exception {
		SysMessagesEntity msg = new SysMessagesEntity();
		// nanoTime makes the title unique, so the LIKE count below matches only this test's rows.
		String title = "save rules " + System.nanoTime();
		msg.setTitle(title);
		for (int receiver : new int[] { 1, 2 }) {
			SysMessagesReceiversEntity r = new SysMessagesReceiversEntity();
			r.setReceiverId(receiver);
			msg.getReceivers().add(r);
		}
		// A new entity with no dirty flag set is inserted together with both receivers, and
		// updateEntity fills in the generated id.
		SysMessagesService.getInstance().updateEntity(msg);
		String id = msg.getId();
		assertEquals(2L, ((Number) scalar("select count(*) from sys_messages_receivers where messageId=" + id)).longValue());

		msg.setTitle(title + ", changed");
		// The parent is marked modified and only the first receiver deleted. The second save
		// should then update the title, delete receiver 1 and keep receiver 2 under the same id.
		msg.setDirty(GAIAEntity.DIRTY_MODIFIED);
		msg.getReceivers().get(0).setDirty(GAIAEntity.DIRTY_DELETED);
		SysMessagesService.getInstance().updateEntity(msg);
		assertEquals(id, msg.getId());
		assertEquals(title + ", changed", scalar("select title from sys_messages where id=" + id));
		// A count of 1 over the title prefix shows the second save updated the row rather than
		// inserting another.
		assertEquals(1L, ((Number) scalar("select count(*) from sys_messages where title like '" + title + "%'")).longValue());
		assertEquals(2, ((Number) scalar("select receiverId from sys_messages_receivers where messageId=" + id)).intValue());
		assertEquals(1L, ((Number) scalar("select count(*) from sys_messages_receivers where messageId=" + id)).longValue());
		// Receiver rows are deleted before the parent message row that they reference.
		query("delete from sys_messages_receivers where messageId=" + id);
		query("delete from sys_messages where id=" + id);
	}
}
