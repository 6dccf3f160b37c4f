/*
 * Singleton bound to SysModulesBroker that adds one query listing modules by user id.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysModulesEntity;

import java.util.List;

/**
 * 菜单模块表操作类，定义了一系列操作与数据库打交道的功能
 * @see     SysModulesEntity
 */
public class SysModulesService extends GAIACommonService {
    private static class SingletonHolder{
        private static final SysModulesService INSTANCE=new SysModulesService();
    }
    private SysModulesService(){
        super("SysModulesBroker");
    }
    public static SysModulesService getInstance(){
        return SingletonHolder.INSTANCE;
    }
    public List<SysModulesEntity> listModulesByUserId(int userId) throws Exception {
        try{
            // Gets the session inline with no local variable, runs SelectSysModulesByUserId with
            // the user id, and still closes the session in finally when the query throws.
            return getSessionProvider().getSqlSession().<SysModulesEntity>selectList("SelectSysModulesByUserId",userId);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }
}
