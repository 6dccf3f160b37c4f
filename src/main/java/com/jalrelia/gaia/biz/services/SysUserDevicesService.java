/*
 * Lists and removes a user's devices through a singleton bound to SysUserDevicesBroker. The list
 * methods open a SqlSession, run one mapped statement and close the session in finally, while
 * removal goes through the inherited removeEntity.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysUserDevicesEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * SysUserDevices的业务操作类
 */
public class SysUserDevicesService extends GAIACommonService {

    /**
     * The holder class is loaded on the first call to getInstance, so the singleton is created
     * lazily and only once.
     */
    private static class SingletonHolder {
        private static final SysUserDevicesService INSTANCE = new SysUserDevicesService();
    }

    private SysUserDevicesService() {
        super("SysUserDevicesBroker");
    }

    public static SysUserDevicesService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取指定用户的设备列表
     *
     * @param userId 用户工号
     */
    public List<SysUserDevicesEntity> getUserDevices(String userId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            // The user id is sent as a bare string; the project overload below sends a map with
            // userId and project instead.
            return session.selectList("ListUsersDevices", userId);

        } catch (Exception ex) {
            throw ex;

        } finally {
            getSessionProvider().closeSqlSession();

        }
    }

    /**
     * 获取指定用户的指定项目设备列表
     *
     * @param userId 用户UID
     * @param project 项目标识符
     */
    public List<SysUserDevicesEntity> getUserDevices(String userId, String project) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            Map queryArgs = new HashMap();
            queryArgs.put("userId", userId);
            queryArgs.put("project", project);

            return session.selectList("ListUsersDevicesByProject", queryArgs);

        } catch (Exception ex) {
            throw ex;

        } finally {
            getSessionProvider().closeSqlSession();

        }
    }


    /**
     * 移除指定的用户设备信息
     *
     * @param userId 用户工号
     * @param deviceToken 设备号
     */
    public void removeUserDevice(int userId, String deviceToken) throws Exception {
        Map removeArgs = new HashMap();
        removeArgs.put("userId", userId);
        removeArgs.put("deviceToken", deviceToken);

        // Removal goes through the singleton, which is the only instance because the constructor
        // is private; the request is keyed by both userId and deviceToken.
        getInstance().removeEntity(removeArgs);
    }
}
