/*
 * Prints Char8DateFormat output for the current date and for an eight-digit string; nothing is
 * asserted.
 */
package com.jalrelia.gaia.web.test;

import com.jalrelia.gaia.web.template.Char8DateFormat;

import java.util.Date;

import org.junit.Test;

public class TemplateTest {  
	
	@Test
	public void testChar8DateFormat(){
		Char8DateFormat format = new Char8DateFormat();
		System.out.println(format.format(new Date()));
		System.out.println(format.format("12345678")); 
	}
	
}
