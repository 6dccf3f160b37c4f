/*
 * Runtime-visible class annotation that carries a required action name, an optional feature code,
 * an optional session checker name and an auth flag that defaults to true.
 */
package com.jalrelia.gaia.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public  @interface RESTServletMapping {
	String actionName();
	
	String featureCode() default "";
	boolean authRequired() default true;
	String sessionChecker() default "";
}
