/*
 * Singleton bound to the broker named SysJobsBroker. It adds no methods, so all its operations
 * come from GAIACommonService.
 */
package com.jalrelia.gaia.biz.services;

/**
 * 事件表操作类，定义了一系列操作与数据库打交道的功能
 * @see     SysJobsEntity
 */
public class SysJobsService extends GAIACommonService {
    private static class SingletonHolder{
        private static final SysJobsService INSTANCE=new SysJobsService();
    }
    private SysJobsService(){
        super("SysJobsBroker");
    }
    public static SysJobsService getInstance(){
        return SingletonHolder.INSTANCE;
    }
}
