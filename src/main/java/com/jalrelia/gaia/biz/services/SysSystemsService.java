/*
 * Gives SysSystemsBroker the inherited entity operations through a shared singleton, and the
 * public constructor builds separate instances on any other broker.
 */
package com.jalrelia.gaia.biz.services;

/**
 * SysSystems的业务操作类
 */
public class SysSystemsService extends GAIACommonService {
    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysSystemsService INSTANCE = new SysSystemsService();
    }

    private SysSystemsService() {
        super("SysSystemsBroker");
    }

    public static SysSystemsService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public SysSystemsService(String brokerName) {
        super(brokerName);
    }
}
