/*
 * Looks up one profile setting of a user through a singleton bound to SysUserProfileBroker.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysUserProfileEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * SysUserProfile的业务操作类
 */
public class SysUserProfileService extends GAIACommonService {

    /**
     * The holder class is loaded on the first call to getInstance, so the singleton is created
     * lazily and only once.
     */
    private static class SingletonHolder {
        private static final SysUserProfileService INSTANCE = new SysUserProfileService();
    }

    private SysUserProfileService() {
        super("SysUserProfileBroker");
    }

    public static SysUserProfileService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取指定用户的指定配置项
     *
     * @param userId 用户编号
     * @param key    配置项名称
     */
    public SysUserProfileEntity getProfileByKey(String userId, String key) throws Exception {
        Map queryArgs = new HashMap();
        queryArgs.put("userId", userId);
        queryArgs.put("keyName", key);

        // The setting name is stored under keyName, not key, and the inherited getEntity result is
        // cast to the profile entity.
        return (SysUserProfileEntity) getEntity(queryArgs);
    }
}
