/*
 * Not a singleton: each new instance binds to SysObjectQueryBroker.
 */
package com.jalrelia.gaia.biz.services;

/**
 * 查询服务类
 */
public class SysObjectQueryService extends GAIACommonService {

    public SysObjectQueryService() {
        super("SysObjectQueryBroker");
    }

}
