/*
 * Singleton service for export job records. It counts a user's rows for a job, lists rows by job
 * id, and deletes jobs older than a timeout. Every method releases the session in finally, and the
 * delete commits through the provider with a rollback on failure.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysExportJobsEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SysExportJobsService extends GAIACommonService {

	private static class SingletonHolder{
		private static final SysExportJobsService INSTANCE = new SysExportJobsService();
	}
	
	private SysExportJobsService() {
		super("SysExportJobsBroker");
	}

	/**
	 * Returns the number of rows for the given jobId and userId.
	 */
	public int countDownloadingByJobId(int userId, String jobId) throws Exception {
		try {
			SqlSession session = this.getSessionProvider().getSqlSession();
			Map<String, Object> queryArgs = new HashMap<>();
			queryArgs.put("jobId", jobId);
			queryArgs.put("userId", userId);
			// The count is unboxed, so the statement must return a value.
			return (int) session.selectOne("CountSysExportJobsByJobId", queryArgs);
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Declares no checked exceptions; MyBatis runtime exceptions still propagate after the session
	 * is closed.
	 */
	public List<SysExportJobsEntity> listJobsByJobId(String jobId) {
		try {
			SqlSession session = this.getSessionProvider().getSqlSession();
			return session.selectList("SelectSysExportJobsByJobId", jobId);
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public static SysExportJobsService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void clearTimeoutJobs(int timeoutInMinute) throws Exception {
		try {
			SqlSession session = this.getSessionProvider().getSqlSession();
			// Only the minute count is passed; the age test against it lives in the mapped
			// statement.
			session.delete("ClearTimeoutSysExportJobs", timeoutInMinute);
			// Commits through the provider, not on the session, matching
			// GAIACommonService.updateEntity.
			this.getSessionProvider().commit();
		} catch (Exception ex) {
			this.getSessionProvider().rollback();
			throw ex;
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}
	
}
