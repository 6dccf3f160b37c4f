/*
 * Prints the JSON for a new inner-class object whose fields keep their defaults, null and 0.
 */
package com.jalrelia.gaia.web.test;

import com.jalrelia.gaia.web.util.JSONUtil;

import org.junit.Test;

public class GSONTest {
	class TestJSON{
		private String name;
		private int age;
	}
	@Test
	public void test(){
		TestJSON json = new TestJSON();
		System.out.println(JSONUtil.toJSON(json));
	}
}
