/*
 * Gives static access to values kept in the database through the GAIA.biz session provider:
 * sequence numbers come from the GetSequenceNextValue statement and the database clock from
 * GetDBCurrentDate. It also looks up a system object by code. Each database call opens its own
 * session and closes it in finally. The sequence and date methods are static synchronized, so they
 * share the class lock and run one at a time within the JVM.
 */
package com.jalrelia.gaia.biz.helper;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.services.GAIASessionProvider;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.dal.services.SqlSessionPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.TransactionIsolationLevel;

public class SysObjectsHelper {
	/**
	 * The private constructor leaves the static methods as the only way in.
	 */
	private SysObjectsHelper() {
	}
	/**
	 * 获取全局唯一值
	 * 
	 * @param seqName 序列名称
	 *            
	 * @return
	 * @throws Exception
	 */
	public static synchronized Integer getSequenceValue(String seqName) throws Exception {
		return getSequenceValue(seqName,1);
	}
	/**
	 * 获取全局唯一值
	 * 
	 * @param seqName 序列名称
	 * @param appendOffset 增量，必须大于0
	 *            
	 * @return
	 * @throws Exception
	 */
	public static synchronized Integer getSequenceValue(String seqName, int appendOffset) throws Exception {
		SqlSession session = null;
		try {
			// Checked before a session opens, so a zero or negative increment never reaches the
			// database.
			if(appendOffset<=0) {
				throw new Exception("无效的增量");
			}
			GAIASessionProvider sessionProvider = (GAIASessionProvider) SqlSessionPool.getInstance()
					.queryProvider("GAIA.biz");
			session = sessionProvider.getFactory().openSession(TransactionIsolationLevel.NONE);
			Map<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("seqName", seqName);
			parameter.put("autoAppend",appendOffset);
			// The result is read back from returnVal in the parameter map, not from selectOne's
			// return value, so the statement must write the next value there; otherwise the method
			// returns null.
			parameter.put("returnVal", null);
			session.selectOne("GetSequenceNextValue", parameter);
			return (Integer) parameter.get("returnVal");
		} finally {
			if (null != session)
				session.close();
		}
	}
	
	/**
	 * Same call with a fixed increment of 1 and the caller's isolation level, so it needs no
	 * increment check.
	 */
	public static synchronized Integer getSequenceValue(String seqName, TransactionIsolationLevel level) throws Exception {
		SqlSession session = null;
		try {
			GAIASessionProvider sessionProvider = (GAIASessionProvider) SqlSessionPool.getInstance()
					.queryProvider("GAIA.biz");
			session = sessionProvider.getFactory().openSession(level);
			Map<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("seqName", seqName);
			parameter.put("autoAppend", 1);
			parameter.put("returnVal", null);
			session.selectOne("GetSequenceNextValue", parameter);
			return (Integer) parameter.get("returnVal");
		} finally {
			if (null != session)
				session.close();
		}
	}
	
	public static synchronized Date getDBCurrentDate(TransactionIsolationLevel level) throws Exception {
		SqlSession session = null;
		try {
			GAIASessionProvider sessionProvider = (GAIASessionProvider) SqlSessionPool.getInstance()
					.queryProvider("GAIA.biz");
			session = sessionProvider.getFactory().openSession(level);
			// Whatever the statement selects is cast to Date, and a result of another type fails
			// with ClassCastException.
			return (Date)session.selectOne("GetDBCurrentDate");
		} finally {
			if (null != session)
				session.close();
		}
	}
	
	public static synchronized Date getDBCurrentDate() throws Exception {
		return getDBCurrentDate(TransactionIsolationLevel.NONE);
	}

	/**
	 * This method is not synchronized; each call builds a new SysObjectsService for the
	 * SysObjectsBroker name and delegates the lookup to it.
	 */
	public static SysObjectsEntity getSysObject(String objectCode) throws Exception {
		SysObjectsService sysObjectsService = new SysObjectsService("SysObjectsBroker");
		return sysObjectsService.getObjectByCode(objectCode);
	}
}
