/*
 * Runs view and system-object queries, a sequence lookup and database catalog listings for a
 * service built on a broker. Every querySystemViewByCodeName overload, and the pagination variant,
 * forwards to the seven-argument form and passes null for each argument it does not take. That
 * form fills a SystemObjectServiceBuilder and hands it, together with mapClass, to a new
 * SystemObjectService on each call. The sequence, catalog and update methods each open a
 * SqlSession from the inherited session provider and close it in finally, so each call owns its
 * session from start to end. Unlike the other services here, this class has no singleton and is
 * always built with an explicit broker name.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.sos.SystemObjectService;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.ibatis.session.SqlSession;

/**
 * SysObjects的业务操作类
 */
public class SysObjectsService extends GAIACommonService {

    public SysObjectsService(String brokerName) {
        super(brokerName);
    }

    /**
     * Field initializers run before the rest of the constructor body, so the clazz stored here
     * replaces the CaseInsensitiveMap default; a null clazz is stored as given.
     */
    public SysObjectsService(String brokerName, Class<?> clazz) {
        super(brokerName);
        mapClass = clazz;
    }

    /**
     * This map type is handed to each SystemObjectService built in this class; with the default,
     * key lookups on the result maps ignore case.
     */
    private Class<?> mapClass = CaseInsensitiveMap.class;
    public static final String DEFAULT_QUERY_CATEGORY = "Simple";

    /**
     * 根据视图代码查询数据
     *
     * @param code       要查询的视图/表实体
     * @param parameters 查询视图时可以用到的参数
     * @param provider   通过枚举代码查询实体时通过此provider获取实体的代码集
     */
    public List<?> querySystemViewByCodeName(String code, Map<String, Object> parameters,
                                             ICodeSetProvider provider) throws Exception {
        return querySystemViewByCodeName(code, parameters, provider, null, null, null, null);
    }

    /**
     * 根据视图代码查询数据
     *
     * @param code       要查询的视图/表实体
     * @param parameters 查询视图时可以用到的参数
     * @param provider   通过枚举代码查询实体时通过此provider获取实体的代码集
     * @param rowBounds  分页查询参数
     */
    public List<?> querySystemViewByCodeNameWithPagination(String code, Map<String, Object> parameters,
                                                           ICodeSetProvider provider, RowBoundsEx rowBounds) throws Exception {
        return querySystemViewByCodeName(code, parameters, provider, null, null, rowBounds, null);
    }

    /**
     * 根据视图代码查询数据
     *
     * @param code          要查询的视图/表实体
     * @param parameters    查询视图时可以用到的参数
     * @param provider      通过枚举代码查询实体时通过此provider获取实体的代码集
     * @param whereProvider where部分代码提供接口
     */
    public List<?> querySystemViewByCodeName(String code, Map<String, Object> parameters,
                                             ICodeSetProvider provider, IWhereProvider whereProvider) throws Exception {
        return querySystemViewByCodeName(code, parameters, provider, whereProvider, null, null, null);
    }

    /**
     * 根据视图代码查询数据
     *
     * @param code          要查询的视图/表实体
     * @param parameters    查询视图时可以用到的参数
     * @param provider      通过枚举代码查询实体时通过此provider获取实体的代码集
     * @param whereProvider where部分代码提供接口
     * @param queryCategory 查询语句定义
     */
    public List<?> querySystemViewByCodeName(String code, Map<String, Object> parameters,
                                             ICodeSetProvider provider, IWhereProvider whereProvider,
                                             String queryCategory) throws Exception {
        return querySystemViewByCodeName(code, parameters, provider, whereProvider, queryCategory, null, null);
    }

    /**
     * 根据视图代码查询数据
     *
     * @param code          要查询的视图/表实体
     * @param parameters    查询视图时可以用到的参数
     * @param provider      通过枚举代码查询实体时通过此provider获取实体的代码集
     * @param whereProvider where部分代码提供接口
     * @param queryCategory 查询语句定义
     * @param rowBounds     分页查询参数
     */
    public List<?> querySystemViewByCodeName(String code, Map<String, Object> parameters,
                                             ICodeSetProvider provider, IWhereProvider whereProvider, String queryCategory,
                                             RowBoundsEx rowBounds) throws Exception {
        return querySystemViewByCodeName(code, parameters, provider, whereProvider, queryCategory, rowBounds, null);
    }

    /**
     * 根据视图代码查询数据
     *
     * @param code              要查询的视图/表实体
     * @param parameters        查询视图时可以用到的参数
     * @param provider          通过枚举代码查询实体时通过此provider获取实体的代码集
     * @param whereProvider     where部分代码提供接口
     * @param queryCategory     查询语句定义
     * @param rowBounds         分页查询参数
     * @param dictionaryManager 字典数据
     */
    public List<?> querySystemViewByCodeName(String code, Map<String, Object> parameters,
                                             ICodeSetProvider provider, IWhereProvider whereProvider, String queryCategory,
                                             RowBoundsEx rowBounds, DictionaryManager dictionaryManager) throws Exception {

        // Each setter returns the builder, so the chain fills one object; the null values that the
        // shorter overloads pass in are stored as given.
        SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
        builder.setViewName(code)
                .setParameters(parameters)
                .setProvider(provider)
                .setWhereProvider(whereProvider)
                .setQueryCategory(queryCategory)
                .setRowBounds(rowBounds)
                .setDictionaryManager(dictionaryManager);

        // A new SystemObjectService on each call means no query state is shared between calls; the
        // raw-type warnings are suppressed because mapClass is a Class<?>.
        @SuppressWarnings({"rawtypes", "unchecked"})
        SystemObjectService sos = new SystemObjectService(mapClass, builder);
        return sos.querySystemViewByCodeName();
    }

    @Deprecated
    public Integer getSequenceValue(String seqName) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            Map<String, Object> parameter = new HashMap<String, Object>();
            parameter.put("seqName", seqName);
            parameter.put("autoAppend", 1);
            parameter.put("returnVal", null);
            // The result is not taken from what selectOne returns but read back from the returnVal
            // entry of the same map, so the mapped statement must write it there; if it does not,
            // the method returns null.
            session.selectOne("GetSequenceNextValue", parameter);
            return (Integer) parameter.get("returnVal");

        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs on success and on failure, after the return value has been read, so the session
            // is closed before the call returns.
            getSessionProvider().closeSqlSession();
        }
    }

    public List<Map> listDatabases() throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            // No parameters are sent; rows come back as raw maps whose keys are set by the
            // mapping.
            return session.selectList("SelectSysDatabases");

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public List<Map> listDBObjects(String dbName) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, String> parameters = new HashMap<>();
            parameters.put("dbname", dbName);
            // The owner is always sent as dbo; callers cannot choose another one.
            parameters.put("owner", "dbo");

            return session.selectList("SelectSysDBObjects", parameters);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public List<Map> listDBObjectColumnsByName(String dbName, String objectName) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, String> parameters = new HashMap<>();
            parameters.put("dbname", dbName);
            parameters.put("objectName", objectName);
            parameters.put("owner", "dbo");

            // Uses the same fixed owner as listDBObjects, plus the object name under the key
            // objectName.
            return session.selectList("SelectDBObjectColumnsByName", parameters);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public void updateSysObject(String objectCode, List<Map> datas) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
            // Only the view name is set, because an update needs no parameters, paging or
            // providers; getSysObjects then yields the system-object entity that the update works
            // on.
            builder.setViewName(objectCode);

            SysObjectsEntity soe = builder.getSysObjects();

            SystemObjectService sos = new SystemObjectService<>(mapClass, builder);
            // The update runs inside this call's session, so all rows in datas are committed
            // together below or, on any exception, rolled back together.
            sos.updateSysObject(session, soe, datas);

            session.commit();
        } catch (Exception ex) {
            // The guard covers a failure in getSqlSession itself, when there is no session to roll
            // back.
            if (null != session) {
                session.rollback();
            }
            throw ex;

        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public SysObjectsEntity getObjectByCode(String objectCode) throws Exception {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("objectCode", objectCode);
            // The inherited getEntityByRequest looks the entity up by the objectCode key; its
            // result is cast, so a result of another type throws ClassCastException.
            return (SysObjectsEntity) getEntityByRequest(params);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean objectExist(String objectCode) throws Exception {
        try {
            // An object counts as existing only when the lookup returns non-null; lookup errors
            // are thrown on rather than turned into false.
            return getObjectByCode(objectCode) != null;
        } catch (Exception ex) {
            throw ex;
        }
    }

}
