/*
 * Reads menu rows through named select statements, filtered by user, module name, plugin or parent
 * node. Each method opens a session from the session provider, runs one selectList and closes the
 * session in finally. There is no catch, so exceptions propagate after the close, and nothing is
 * committed.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysMenusEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 菜单表操作类，定义了一系列操作与数据库打交道的功能
 * @see     SysMenusEntity
 */
public class SysMenusService extends GAIACommonService {

    private SysMenusService() {
        super("SysMenusBroker");
    }
    /**
     * The holder class delays building the shared instance until getInstance is first called.
     */
    private static class SingletonHolder {
        private static final SysMenusService INSTANCE = new SysMenusService();
    }
    public static SysMenusService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 根据用户id获取该用户可访问的所有菜单列表
     * @param   userId 用户主键
     */
    public List<SysMenusEntity> getMenusByUserId(int userId){
        SqlSession session=null;
        try{
            session= getSessionProvider().getSqlSession();
            // Passes the bare int user id as the statement parameter.
            return session.<SysMenusEntity>selectList("GetMenusByUserId",userId);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }


    /**
     * 根据模块名查询属于该模块的所有菜单列表
     * @param   systemName 系统名称
     */
    public List<SysMenusEntity> getMenusBelongs(String systemName){
        SqlSession session=null;
        try{
            session= getSessionProvider().getSqlSession();
            // The module name goes to GetMenusBelongs as the only parameter.
            return session.<SysMenusEntity>selectList("GetMenusBelongs",systemName);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据用户id和PluginId获取该用户可访问的某插件下的菜单列表
     * @param   userId 用户主键
     * @param   pluginId 插件ID
     */
    public List<SysMenusEntity> getMenusByUserId(int userId,String pluginId){
        // This overload adds a plugin filter. Both values travel in one raw map under the keys
        // userId and pluginId.
        SqlSession session=null;
        try{
            session= getSessionProvider().getSqlSession();

            Map queryArgs=new HashMap();
            queryArgs.put("userId",userId);
            queryArgs.put("pluginId",pluginId);

            return session.<SysMenusEntity>selectList("GetMenusByUserIdWithPluinId",queryArgs);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据父结点主键获取该父结点下的所有子结点
     * @param   pid 父结点主键
     */
    public List<SysMenusEntity> getMenusByPID(int pid){
        SqlSession session=null;
        try{
            session= getSessionProvider().getSqlSession();

            // Returns the rows whose parent key equals pid.
            return session.<SysMenusEntity>selectList("GetMenusByPID",pid);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据父结点主键获取该父结点下的某个用户可访问的所有子结点
     * @param   pid 父结点主键
     * @param   userId 用户主键
     */
    public List<SysMenusEntity> getMenusByPIDWithUserId(int pid,int userId){
        SqlSession session=null;
        try{
            // The argument map is built before the session is opened. If getSqlSession throws,
            // finally still calls closeSqlSession.
            Map queryArgs=new HashMap();
            queryArgs.put("pid",pid);
            queryArgs.put("userId",userId);

            session= getSessionProvider().getSqlSession();

            // There is no explicit type witness here, so the element type is inferred from the
            // return type.
            return session.selectList("GetMenusByPIDWithUserId",queryArgs);
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }
}
