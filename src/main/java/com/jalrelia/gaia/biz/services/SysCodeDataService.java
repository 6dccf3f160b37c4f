/*
 * Singleton service that lists code catalogs through a single select statement.
 */
package com.jalrelia.gaia.biz.services;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class SysCodeDataService extends GAIACommonService {

	private static class SingletonHolder{
		private static final SysCodeDataService INSTANCE = new SysCodeDataService();
	}
	
	private SysCodeDataService() {
		super("SysCodeDataBroker");
	}

	public static SysCodeDataService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public List<String> getCatalogs() throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			// MyBatis selectList returns an empty list, not null, when nothing matches.
			return session.selectList("SelectSysCodeCatalogs");
		} finally {
			// Close is requested only when a session was actually obtained.
			if(null != session)
				this.getSessionProvider().closeSqlSession();
		}
	}

}
