/*
 * Fetches the active version record for an application name through "GetActivedVersion" on a
 * shared instance bound to "SysVersionMngrBroker". A public constructor also allows separate
 * instances on another broker name.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysVersionMngrEntity;

import org.apache.ibatis.session.SqlSession;

public class SysVersionMngrService extends GAIACommonService {

	private static class SingletonHolder {
		private static final SysVersionMngrService INSTANCE = new SysVersionMngrService();
	}

	/**
	 * This constructor is public, unlike the private one, so callers can build extra instances on
	 * any broker, apart from the shared instance.
	 */
	public SysVersionMngrService(String brokerName) {
		super(brokerName);
	}

	private SysVersionMngrService() {
		super("SysVersionMngrBroker");
	}

	public static SysVersionMngrService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 根据应用名称获取激活版本详细信息
	 * 
	 * @param appName
	 * @return
	 */
	public SysVersionMngrEntity getActivedVersion(String appName)
			throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return (SysVersionMngrEntity) session.selectOne("GetActivedVersion",
					appName);
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

}
