/*
 * Singleton bound to the broker named SysObjectNestedBroker. It declares no methods of its own, so
 * every operation is inherited from GAIACommonService.
 */
package com.jalrelia.gaia.biz.services;

/**
 * 实体关系表操作类，定义了一系列操作与数据库打交道的功能
 * @see     SysObjectNestedEntity
 */
public class SysObjectNestedService extends GAIACommonService {
    private static class SingletonHolder{
        private static final SysObjectNestedService INSTANCE=new SysObjectNestedService();
    }
    private SysObjectNestedService(){
        super("SysObjectNestedBroker");
    }
    public static SysObjectNestedService getInstance(){
        return SingletonHolder.INSTANCE;
    }
}
