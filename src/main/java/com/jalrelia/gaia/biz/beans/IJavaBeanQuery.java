package com.jalrelia.gaia.biz.beans;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;

import java.util.List;

/**
 * @description java bean entry, User must implements the list method
 * to execute java bean query.
 */
public interface IJavaBeanQuery {

  /**
   * @description executes the java bean query.
   * @param sos database object structure
   * @param sosb system object service builder
   * @return list object
   */
  List<?> list(SysObjectsEntity sos, SystemObjectServiceBuilder sosb) throws Exception;
}
