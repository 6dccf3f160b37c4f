/*
 * Lists the attribute entities of one organization through a singleton bound to
 * SysOrgAttributesBroker, with one session per call.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysOrgAttributesEntity;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * SysOrgAttributes的业务操作类
 */
public class SysOrgAttributesService extends GAIACommonService {
    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysOrgAttributesService INSTANCE = new SysOrgAttributesService();
    }

    private SysOrgAttributesService() {
        super("SysOrgAttributesBroker");
    }

    public static SysOrgAttributesService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public List<SysOrgAttributesEntity> getOrganizationAttrs(int orgId) {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            // The int orgId is passed directly as the statement parameter, with no map around it.
            return session.selectList("SelectSysOrgAttributess", orgId);
        } finally {
            // The session is closed only when one was obtained; if getSqlSession throws, the close
            // is skipped.
            if (null != session) {
                getSessionProvider().closeSqlSession();
            }
        }
    }
}
