/*
 * Keeps one live session per account in the mutex session table. kickSessionOut ends the account's
 * other sessions and records the new one, isSessionTimeout checks whether a given session is still
 * live, and logSessionOut ends the account's session at logout. Writes commit on the SqlSession
 * and roll back on failure when a session was obtained. Every method closes the session through
 * the provider in finally.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysMutexSessionEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 会话互斥表（sys_mutex_session）操作类，主要用于提供需要唯一在线会话功能的系统使用
 */
public class SysMutexSessionService extends GAIACommonService {
    private static class SingletonHolder{
        private static final SysMutexSessionService INSTANCE=new SysMutexSessionService();
    }
    private SysMutexSessionService(){
        super("SysMutexSessionBroker");
    }
    public static SysMutexSessionService getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * 将指定账号的其它会话踢出去，并记录本次会话主键为该账号的当前有效会话主键
     * @param  account  账号
     * @param  sessionId 会话主键
     * @param  clientIP  客户端IP地址
     */
    public void kickSessionOut(String account,String sessionId,String clientIP) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            // One entity carries the account, session id, client IP and a fixed remark as
            // parameters for both statements.
            SysMutexSessionEntity sessionEnt=new SysMutexSessionEntity();
            sessionEnt.setAccount(account);
            sessionEnt.setSessionId(sessionId);
            sessionEnt.setClientIP(clientIP);
            sessionEnt.setRemark("互斥会话");

            // The kick runs before the insert, so it cannot act on the row being recorded. One
            // commit makes both changes land together.
            session.update("KickSysMutexSessionOut",sessionEnt);
            session.update("InsertSysMutexSession",sessionEnt);
            session.commit();
        }
        catch(Exception ex){
            if(null!=session)
                session.rollback();

            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据会话主键，查询某个账号的指定会话主键是否有效，有可能是长时间没有登陆导致过期
     * @param  account  账号
     * @param  sessionId 会话主键
     */
    public boolean isSessionTimeout(String account,String sessionId) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            Map queryArgs=new HashMap();
            queryArgs.put("sessionId",sessionId);
            queryArgs.put("account",account);

            // True when no live session matches the account and session id; any positive count
            // gives false.
            return (int)session.<Integer>selectOne("GetAliveSessionCount",queryArgs)==0;
        }
        catch(Exception ex){
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 通知指定账号的登出操作注销当前会话
     * @param  account  账号
     */
    public void logSessionOut(String account) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            // Passes the bare account string as the statement parameter and commits the update.
            session.update("LogSessionOut",account);
            session.commit();
        }
        catch(Exception ex){
            if(null!=session)
                session.rollback();

            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }
}
