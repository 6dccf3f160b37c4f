/*
 * Runtime-visible method annotation that gives a required target string, an operation kind from
 * the nested enum (GET by default), an optional behavior string and a response flag that defaults
 * to false.
 */
package com.jalrelia.gaia.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public  @interface RESTTarget {
	public enum Method {
		GET, LIST, PUT, REMOVE, UNKNOW
	} ;
	Method method() default Method.GET;
	String target() ;
	String behavior() default "";
	boolean responseRequired() default false;
}
