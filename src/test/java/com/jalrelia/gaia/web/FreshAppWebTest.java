package com.jalrelia.gaia.web;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * What holds on an app that no request has touched yet: this class runs in a JVM of its own (a surefire execution
 * of its own), where the webapp has just started.
 */
public class FreshAppWebTest extends WebTestBase {

	@Test
	public void consoleReloadsDataViewsBeforeTheirFirstUse() throws Exception {
		// A clear on data views that no request has loaded yet must still succeed, so this only
		// holds in a JVM of its own.
		JsonObject r = new Client().login("admin", "admin123").json("POST", "/Console.action", "verb", "put", "target", "dataview",
				"action", "clear");
		assertTrue(r.toString(), r.get("success").getAsBoolean());
	}
}
