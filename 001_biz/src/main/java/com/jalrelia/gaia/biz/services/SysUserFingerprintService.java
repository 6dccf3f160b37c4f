package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysUserFingerprintEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SysUserFingerprint的业务操作类
 */
public class SysUserFingerprintService extends GAIACommonService {
    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysUserFingerprintService INSTANCE = new SysUserFingerprintService();
    }

    private SysUserFingerprintService() {
        super("SysUserFingerprintBroker");
    }

    public static SysUserFingerprintService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取指定用户的所有指纹信息
     *
     * @param account 用户账号
     */
    public List<SysUserFingerprintEntity> listUserFingers(String account) throws Exception {
        Map queryArgs = new HashMap();
        queryArgs.put("account", account);

        return getAllObjects(queryArgs);
    }
}
