/*
 * Singleton service that keeps per-account warning rows for failed authentication: it counts them,
 * adds one with the client IP, and clears them. Each method opens a session and runs one named
 * statement. Write methods commit on the session and roll back on failure. Errors are logged and
 * rethrown, and the provider closes the session on every path.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysAuthFailedWarningLineEntity;
import com.jalrelia.util.StringUtil;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class SysAuthFailedWarningLineService extends GAIACommonService {

	private final static Logger logger = Logger.getLogger(SysAuthFailedWarningLineService.class);
	
	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once, even under concurrent callers.
	 */
	private static class SingletonHolder{
		private static final SysAuthFailedWarningLineService INSTANCE = new SysAuthFailedWarningLineService();
	}
	
	private SysAuthFailedWarningLineService() {
		super("SysAuthFailedWarningLineBroker");
	}

	public static SysAuthFailedWarningLineService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public int getAccontWarningCount(String account) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			// The count statement must return a value, because the cast unboxes it and a null
			// result would throw NullPointerException.
			return (int) session.selectOne("GetSysAuthFailedWarningCountByAccount", account);
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 将用户加入到警帐号列表中
	 * @param account
	 * @throws Exception 
	 */
	public void addAccountToWarningLine(String account, String clientIP) throws Exception {
		SqlSession session = null;
		try {
			// A null or empty account is rejected before a session is opened; the finally block
			// still asks the provider to close.
			if(StringUtil.isNullOrEmpty(account))
				throw new Exception("账号不允许为空");
			session = this.getSessionProvider().getSqlSession();
			
			SysAuthFailedWarningLineEntity lineEnt = new SysAuthFailedWarningLineEntity();
			lineEnt.setClientIp(clientIP);
			lineEnt.setAccount(account);
			session.insert("InsertSysAuthFailedWarningLine", lineEnt);
			// Commits directly on the session, so the insert is durable before the provider closes
			// it.
			session.commit();
		}catch(Exception ex) {
			// The session is null when validation failed, so there is nothing to roll back.
			if(null != session)
				session.rollback();
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 清空某用户的警示记录
	 * @param account
	 * @throws Exception 
	 */
	public void clearAccountWarningLines(String account) throws Exception {
		SqlSession session = null;
		try {
			if(StringUtil.isNullOrEmpty(account))
				throw new Exception("账号不允许为空");
			session = this.getSessionProvider().getSqlSession();
			session.delete("ClearAccountAuthFailedWarningLine", account);
			// The delete takes effect only after this commit; any failure rolls it back.
			session.commit();
		}catch(Exception ex) {
			if(null != session)
				session.rollback();
			logger.error(ex);
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}
}
