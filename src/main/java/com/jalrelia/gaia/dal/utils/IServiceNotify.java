/*
 * Callback contract that receives an updated entity and may throw.
 */
package com.jalrelia.gaia.dal.utils;

import com.jalrelia.gaia.dal.entities.BaseEntity;

public interface IServiceNotify {
    public void onUpdate(BaseEntity baseEntity) throws Exception;
}
