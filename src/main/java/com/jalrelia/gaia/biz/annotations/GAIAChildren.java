package com.jalrelia.gaia.biz.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description Marks an entity field that holds child entities.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)  
public @interface GAIAChildren {
  
}
