/*
 * Checks single sign-on and one-session-per-user behaviour against a webapp started with both
 * flags on. currentAccount asks the session endpoint who is logged in and turns any non-200 answer
 * into its status code, so tests compare "admin", "302" or "401" as strings. Tests log in with
 * fresh Clients and read cookies, headers and the sys_sessions table to see which sessions
 * survive.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login with sso.enabled=true and mutex.session.enabled=true, read when the webapp starts: this class runs in a JVM of
 * its own (a surefire execution of its own), where the app starts with both flags on.
 */
public class LoginFlagsWebTest extends WebTestBase {

	/** shadows WebTestBase.startWebApp: the app starts with both flags on */
	@BeforeClass
	public static void startWebApp() throws Exception {
		WebTestBase.startWebApp("mutex.session.enabled=true\nsso.enabled=true\n");
	}

	private static String currentAccount(Client c) throws Exception {
		String body = c.call("GET", "/Session.action", "verb", "get", "target", "currentUser");
		// A non-200 answer returns the status as text; for example, a redirect to the login page
		// gives "302".
		return c.status != 200 ? String.valueOf(c.status) : JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("params")
				.getAsJsonObject("currentUser").get("account").getAsString();
	}

	@Test
	public void ssoLogoutEndsTheSession() throws Exception {
		assertTrue(setting().isSSOEnabled());
		Client c = new Client().login("admin", "admin123");
		String ticket = c.cookies.get("un.session");
		assertNotNull(ticket);
		assertEquals("admin", currentAccount(c));
		c.json("GET", "/logout");
		// After logout the session row keyed by the un.session cookie is gone, and replaying that
		// cookie on a new client is redirected.
		assertEquals(0L, ((Number) scalar("select count(*) from sys_sessions where sessionId='" + ticket + "'")).longValue());
		Client old = new Client();
		old.cookies.put("un.session", ticket);
		assertEquals("302", currentAccount(old));

		// the cookies set for the application's domain are deleted for that domain
		setting().putProperty("app.domain", "gaia.test");
		// app.domain is cleared in finally, so later tests see no domain on their cookies even if
		// an assertion fails.
		try {
			c.login("admin", "admin123").call("GET", "/logout");
			for (String cookie : c.last.getHeaderFields().get("Set-Cookie")) {
				assertTrue(cookie, cookie.contains("Domain=gaia.test"));
			}
		} finally {
			setting().putProperty("app.domain", null);
		}
	}

	@Test
	public void ssoLoginTakesOverTheBrowser() throws Exception {
		Client c = new Client().login("admin", "admin123");
		assertEquals("admin", currentAccount(c));
		// Logging in as mary on the same client replaces admin's session instead of failing.
		c.login("mary", "mary123");
		assertEquals("mary", currentAccount(c));
	}

	@Test
	public void kickedSessionsLogoutLeavesTheLiveOne() throws Exception {
		Client first = new Client().login("admin", "admin123"), second = new Client().login("admin", "admin123");
		first.json("GET", "/logout");
		// The second login kicks the first session, and the kicked session's logout must not end
		// the second, live one.
		assertEquals("admin", currentAccount(second));
	}

	@Test
	public void kickedSessionGoesToTheLoginPage() throws Exception {
		Client first = new Client().login("admin", "admin123");
		new Client().login("admin", "admin123");
		assertEquals("302", currentAccount(first));
		assertTrue(first.last.getHeaderField("Location").endsWith(setting().getLoginPage()));
		// With this user agent the same kicked session gets 401 with a timeout header instead of a
		// redirect.
		first.userAgent = "JalreLia Client 2.0";
		assertEquals("401", currentAccount(first));
		assertEquals("true", first.last.getHeaderField("timeout"));
	}
}
