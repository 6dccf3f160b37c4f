/*
 * Runtime-visible class annotation that names a message queue and a work mode, which defaults to
 * the builder's Queue mode.
 */
package com.jalrelia.gaia.web.annotation;

import com.jalrelia.mq.builder.MQBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public  @interface MQMessageListener {
	String queueName() ;
	MQBuilder.WorkMode workMode() default MQBuilder.WorkMode.Queue ;
}
