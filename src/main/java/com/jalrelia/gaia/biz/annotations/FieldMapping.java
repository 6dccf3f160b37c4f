package com.jalrelia.gaia.biz.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: Annotation of Field Binding, maps a field through a dictionary.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldMapping {

  /**
   * Dictionary name
   */
  public String dictionary();

  /**
   * Alias of the mapped field
   */
  public String alias();
  
  /**
   * The default value when not matched from dictionary
   * @return default value
   */
  public String defaultValue();
}
