/*
 * Provides static entry points that query a system view by its object code and load a
 * SysObjectsEntity by code. The view query fills a SystemObjectServiceBuilder from its arguments
 * and takes a session from the provider registered as "GAIA.biz" in SqlSessionPool. It then runs
 * SystemObjectService with that session and closes the session in finally, whether the query
 * returns or throws.
 */
package com.jalrelia.gaia.biz.sos;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.IWhereProvider;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.SqlSessionPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public final class SystemObjectHelper {
	
	public static <T> List<T> querySystemViewByCodeName(String viewName,Map<String, Object> parameters, ICodeSetProvider provider,
			IWhereProvider whereProvider, String queryCategory, RowBoundsEx rowBounds, DictionaryManager dictionaryManager,
			Class<T> clazz) throws Exception {
		
		SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
		builder.setViewName(viewName).setParameters(parameters).setProvider(provider)
		.setWhereProvider(whereProvider)
		.setQueryCategory(queryCategory)
		.setRowBounds(rowBounds)
		.setDictionaryManager(dictionaryManager);

		ISqlSessionProvider sessionProvider = null;
		try{
			sessionProvider = SqlSessionPool.getInstance().queryProvider("GAIA.biz");
			SqlSession session  = sessionProvider.getSqlSession();
			SystemObjectService<T> sos = new SystemObjectService<T>(clazz,builder);
			// The system object is fetched fresh by viewName through getSysObjectByCode on every
			// call, not through the builder's cached getSysObjects.
			return sos.querySystemViewByCodeName(session,builder.getSysObjectByCode());
		}
		finally {
			// sessionProvider stays null if queryProvider threw, and then there is no session to
			// close.
			if (null != sessionProvider) {
				sessionProvider.closeSqlSession();
			}
		}
	}
	
	public static  SysObjectsEntity getSysObjectsByObjectCode(String objectCode) throws Exception{
    	SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
    	// This raw map carries the key objectCode, the same lookup the builder performs for its
    	// viewName.
    	Map queryArgs = new HashMap();
        queryArgs.put("objectCode",objectCode);
       return (SysObjectsEntity)sos.getEntity(queryArgs);
    }
}
