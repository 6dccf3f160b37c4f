/*
 * MyBatis result handler that collects every row of a system object query into a list and enriches
 * Map rows along the way. For each Map row, handleResult first writes dictionary names into the
 * lookup fields when after-built processing is on. It then runs the nested queries and stores each
 * result under its alias, and, if the entity asks, moves lookup-field values onto the property
 * names. The dictionary manager and the after-built flag are read on every row, so they should be
 * set before the query runs; rows that are not Maps are added unchanged.
 */
package com.jalrelia.gaia.biz.ibatis;

import com.jalrelia.gaia.biz.entities.SysObjectNestedEntity;
import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.sos.SystemObjectHelper;
import com.jalrelia.gaia.biz.sos.SystemObjectService;
import com.jalrelia.gaia.dal.codeset.Dictionary;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.entities.ICodeData;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * 系统对象的查询结果接收
 * 
 *
 * @param <T>
 *            数据项类型
 */
public class SysObjectQueryResultHandler<T> implements ResultHandler {
	private final Logger logger = Logger.getLogger(SysObjectQueryResultHandler.class);

	private List<T> list = new ArrayList<T>();
	private SysObjectsEntity soe;
	private DictionaryManager dictionaryManager;
	private boolean processAfterBuilt;
	/**
	 * The constructor always overwrites this with its caching argument.
	 */
	private boolean enableLocalCache = true;
	private SqlSession session;

	/**
	 * Per-handler dictionary cache, used only when enableLocalCache is true.
	 */
	private Map<String, Dictionary> localCache = new LinkedHashMap<String, Dictionary>();
	private Map<String, SystemObjectService> cachedObjectService = new HashMap<String, SystemObjectService>();

	private final ICodeSetProvider codesetProvider;
	private final Map<String, Object> queryParams;

	public SysObjectQueryResultHandler(SysObjectsEntity soe, boolean enableDictionaryCaching,
			ICodeSetProvider codesetProvider, Map<String, Object> queryParams) {
		this.codesetProvider = codesetProvider;
		this.soe = soe;
		this.enableLocalCache = enableDictionaryCaching;
		this.queryParams = queryParams;
	}

	public SqlSession getSession() {
		return this.session;
	}

	public void setSession(SqlSession session) {
		this.session = session;
	}

	/**
	 * With caching on, each dictionary name goes to the manager once per handler and is then
	 * served from localCache, even a null result, because containsKey is checked first.
	 */
	private Dictionary getDictionary(String dictionaryName) throws Exception {
		if (this.enableLocalCache) {
			// Locking the map keeps the check and the put together if rows arrive on several
			// threads.
			synchronized (this.localCache) {
				if (this.localCache.containsKey(dictionaryName))
					return this.localCache.get(dictionaryName);
				Dictionary dict = this.dictionaryManager.getDictionary(dictionaryName, true);
				this.localCache.put(dictionaryName, dict);
				return dict;
			}
		} else {
			return this.dictionaryManager.getDictionary(dictionaryName, true);
		}
	}

	@Override
	public void handleResult(ResultContext context) {
		Object obj = context.getResultObject();
		if (this.processAfterBuilt) {
			// Only a warning: with no manager, getDictionary throws and the catch below logs it,
			// so the row is still added but left untranslated.
			if (dictionaryManager == null) {
				logger.warn("定义了翻译行为：after-built，但是未提供dictionaryManager，此功能将失效。");
			}
			try {
				if (obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) context.getResultObject();
					this.replaceWithDictionary(map);
				}
			} catch (Exception ex) {
				logger.error("替换字典值失败：" + ex, ex);
			}
		}
		
		// Nested queries run for every Map row, whether or not after-built processing is on.
		if (obj instanceof Map) {
			this.processNestQuery((Map<String, Object>) obj);
		}
		
		if (this.soe.isReplaceLookupField() && obj instanceof Map) {
			this.mergeFields((Map<String, Object>) obj);
		}
		@SuppressWarnings("unchecked")
		T item = (T) obj;
		this.list.add(item);
	}

	private void mergeFields(Map<String, Object> map) {
		for (SysObjectPropsEntity prop : this.soe.getProperties()) {
			// Copies the lookup field onto the property name and removes the lookup field; after
			// replaceWithDictionary, the property ends up holding the dictionary name instead of
			// the code.
			if (prop.isLookup() && prop.isAfterBuiltTranslateAction() && map.containsKey(prop.getLookupFieldName())) {
				map.put(prop.getPropName(), map.get(prop.getLookupFieldName()));
				map.remove(prop.getLookupFieldName());
			}
		}
	}

	private void processNestQuery(Map<String, Object> map) {
		for (SysObjectPropsEntity prop : this.soe.getProperties()) {
			if (prop.isNestedQueryProp()) {
				try {
					SysObjectNestedEntity nestedSOE = prop.getNested();
					Map<String, Object> parameters = new HashMap<String, Object>();
					// Field passes the current row's sourceProp value, and Variable evaluates the
					// EL expression in varValue against the query parameters.
					switch (nestedSOE.getVarType()) {
					case Field:
						// For CaseInsensitiveMap rows the source property name is lower-cased
						// before the lookup.
						if (map instanceof CaseInsensitiveMap)
							parameters.put(nestedSOE.getTargetVarName(), map.get(nestedSOE.getSourceProp().toLowerCase()));
						else
							parameters.put(nestedSOE.getTargetVarName(), map.get(nestedSOE.getSourceProp()));
						break;
					case Variable:
						parameters.put(nestedSOE.getTargetVarName(), executeExpression(nestedSOE.getVarValue()));
						break;
					}

					// Runs one nested query per nested property per row, with the same codeset
					// provider, dictionary manager and row map class; on error it logs and leaves
					// the alias unset.
					map.put(prop.getNestedAlias(),
						SystemObjectHelper.querySystemViewByCodeName(nestedSOE.getTargetObjectCode(), parameters,
							this.codesetProvider, null, null, null,this.dictionaryManager,map.getClass()));
				} catch (Exception ex) {
					logger.error("处理内联查询查询：" + prop.getPropName(), ex);
				}
			}
		}
	}

	/**
	 * Builds a fresh factory and context on each call, binds every query parameter as an EL
	 * variable with null bound as an empty string, and evaluates expr as an Object.
	 */
	private Object executeExpression(String expr) {
		ExpressionFactoryImpl factory = new ExpressionFactoryImpl();
		SimpleContext elContext = new SimpleContext();
		for (Map.Entry<String, Object> entry : this.queryParams.entrySet()) {
			if (entry.getValue() == null) {
				elContext.setVariable(entry.getKey(),
					factory.createValueExpression("", String.class));
			} else {
				elContext.setVariable(entry.getKey(),
					factory.createValueExpression(entry.getValue(), entry.getValue().getClass()));
			}
		}

		return factory.createValueExpression(elContext, expr, Object.class).getValue(elContext);
	}

	private void replaceWithDictionary(Map<String, Object> map) throws Exception {
		for (SysObjectPropsEntity prop : this.soe.getProperties()) {
			if (prop.isLookup() && prop.isAfterBuiltTranslateAction() && map.containsKey(prop.getPropName())) {

				Dictionary dict = this.getDictionary(prop.getDictionaryName());

				// A null code, or one missing from the dictionary, still writes an empty string to
				// the lookup field, so the key is always present afterwards.
				String value = "";
				if (map.get(prop.getPropName()) != null) {
					ICodeData cd = dict.lookup(map.get(prop.getPropName()).toString());
					if (cd != null) {
						value = cd.getName();
					} else {
						if (logger.isDebugEnabled())
							logger.debug(String.format("在字典[%s]无法定位代码：%s", 
								dict.getName(), map.get(prop.getPropName()).toString()));
					}
				}
				// An exception from the dictionary stops this loop, so the remaining properties of
				// the row stay untranslated.
				map.put(prop.getLookupFieldName(), value);
			}
		}
	}

	public List<T> getList() {
		return list;
	}

	public boolean isProcessAfterBuilt() {
		return processAfterBuilt;
	}

	public void setProcessAfterBuilt(boolean processAfterBuilt) {
		this.processAfterBuilt = processAfterBuilt;
	}

	public DictionaryManager getDictionaryManager() {
		return dictionaryManager;
	}

	public void setDictionaryManager(DictionaryManager dictionaryManager) {
		this.dictionaryManager = dictionaryManager;
	}

}
