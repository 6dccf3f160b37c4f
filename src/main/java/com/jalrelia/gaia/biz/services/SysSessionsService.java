/*
 * Creates, checks and ends login sessions stored through SysSessionsBroker, using one shared
 * singleton. isSessionEnabled keeps an in-memory cache of session ids found valid for five
 * minutes, so repeated checks skip the database. destroySession removes the id from that cache, so
 * a session that has logged out does not stay enabled until its entry ages out. Writes are
 * committed and rolled back through the session provider rather than through the SqlSession
 * directly.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysSessionsEntity;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * SysSessions的业务操作类
 */
public class SysSessionsService extends GAIACommonService {
    /**
     * 会话缓存时间（5分钟毫秒数）
     */
    private static final Long CACHING_TIME_OUT_MS = 5 * 60 * 1000L;

    private final Logger logger = Logger.getLogger(SysSessionsService.class);

    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysSessionsService INSTANCE = new SysSessionsService();
    }

    /**
     * Maps a session id to the time in milliseconds when it was last confirmed valid; it is
     * concurrent because parallel requests on the singleton read and write it.
     */
    private final Map<String, Long> _cachedSession = new ConcurrentHashMap<String, Long>();

    private SysSessionsService() {
        super("SysSessionsBroker");
    }

    public static SysSessionsService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 创建新会话
     *
     * @param account  用户帐号
     * @param clientIP 客户端IP地址
     * @param timeout  会话超时时长
     * @return 新会话编号
     */
    public String createSession(String account, String clientIP, int timeout) throws Exception {
        SqlSession session = null;

        try {
            // The id is a random UUID made here, not by the database, so it can be returned as
            // soon as the insert commits.
            String sessionId = UUID.randomUUID().toString();
            session = getSessionProvider().getSqlSession();
            SysSessionsEntity sse = new SysSessionsEntity();
            sse.setAccount(account);
            sse.setSessionId(sessionId);
            sse.setTimeOut(timeout);
            sse.setClientIP(clientIP);

            // Timed-out sessions are purged on every login, before the new row is inserted, in the
            // same transaction.
            session.delete("RemoveTimeoutSysSessions");
            session.insert("InsertSysSessions", sse);

            getSessionProvider().commit();

            return sessionId;

        } catch (Exception ex) {
            getSessionProvider().rollback();
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 注销会话（删除指定会话）
     *
     * @param sessionId 会话编号
     */
    public void destroySession(String sessionId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            session.delete("DeleteSysSessions", sessionId);
            _cachedSession.remove(sessionId);

            getSessionProvider().commit();

        } catch (Exception ex) {
            getSessionProvider().rollback();
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 判定会话是否已经被允许
     *
     * @param sessionId   会话编号
     */
    public boolean isSessionEnabled(String sessionId) {
        SqlSession session = null;

        //从缓存中获取，避免每次打开和断开数据库的时间损耗
        long now = new Date().getTime();
        Long cachedTime = _cachedSession.get(sessionId);
        if (null != cachedTime) {
            // A cache hit counts only while it is younger than 300000 ms. An entry cached at 0 and
            // checked at 299999 returns true with no query; checked at 300000, the entry is
            // dropped and the database is asked again.
            if (cachedTime + CACHING_TIME_OUT_MS > now)
                return true;
            else
                _cachedSession.remove(sessionId);
        }

        try {
            session = getSessionProvider().getSqlSession();
            // The number of rows the KeepUpSysSessions update touches decides the answer: any
            // nonzero count means valid, and 0 means not valid.
            int effectiveCount = session.update("KeepUpSysSessions", sessionId);
            getSessionProvider().commit();

            // 只缓存有效的会话
            if (effectiveCount != 0)
                _cachedSession.put(sessionId, now);

            return (effectiveCount != 0);
        } catch (Exception ex) {
            try {
                getSessionProvider().rollback();
            } catch (Exception e) {
                logger.error("回滚事务失败", e);
            }

            logger.error("检测会话状态失败", ex);
            return false;

        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取指定的用户会话信息
     *
     * @param sessionId   会话编号
     */
    public SysSessionsEntity getSessionById(String sessionId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            // Returns null when no matching alive row exists; selectOne throws if more than one
            // row matches.
            return (SysSessionsEntity)session.selectOne("GetAliveSessionBySessionId", sessionId);

        } catch (Exception ex) {
            logger.error("获取会话失败，原因：" + ex.getMessage(), ex);
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }
}
