/*
 * Singleton bound to the broker named SysObjectPropsBroker. It declares no methods of its own, so
 * every operation is inherited from GAIACommonService.
 */
package com.jalrelia.gaia.biz.services;

/**
 * 实体属性表操作类，定义了一系列操作与数据库打交道的功能
 * @see     SysObjectPropsEntity
 */
public class SysObjectPropsService extends GAIACommonService {
    private static class SingletonHolder{
        private static final SysObjectPropsService INSTANCE=new SysObjectPropsService();
    }
    private SysObjectPropsService(){
        super("SysObjectPropsBroker");
    }
    public static SysObjectPropsService getInstance(){
        return SingletonHolder.INSTANCE;
    }
}
