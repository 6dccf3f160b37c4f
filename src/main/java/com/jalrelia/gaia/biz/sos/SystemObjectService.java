/*
 * Builds SQL text at run time from a system-object definition (its properties, query conditions
 * and query groups) and runs it through MyBatis, returning rows mapped to the generic type T.
 * querySystemViewByCodeName dispatches on the object type: some types go to other helpers, while
 * "query" and "view" objects get a SELECT from buildQuerySQL or buildDynamicSQL. Those collect the
 * select list and sort order, then call a vendor-specific builder for SQL Server or MySQL, which
 * calls buildSQLWhere. When pagination is enabled, a count statement is built and run first, and
 * its summed row count is stored back on the builder's RowBoundsEx. SQL can optionally pass
 * through FreeMarker before MyBatis parses it, which is why condition placeholders are written as
 * ${r'#{name}'}, a FreeMarker raw string that renders to #{name}. updateSysObject writes rows back
 * with INSERT, UPDATE or DELETE statements chosen by each row's dirty flag, inside one
 * transaction.
 */
package com.jalrelia.gaia.biz.sos;

import com.jalrelia.gaia.biz.elastic.ESSearchExecutor;
import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.ICodeMngr;
import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryGroupEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.helper.JavaBeanHelper;
import com.jalrelia.gaia.biz.helper.MongoDBHelper;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.ibatis.SysObjectQueryResultHandler;
import com.jalrelia.gaia.biz.services.IWhereProvider;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.managed.ManagedTransaction;
import org.apache.ibatis.type.BooleanTypeHandler;
import com.jalrelia.gaia.dal.typehandlers.Char8DateHandler;
import org.apache.ibatis.type.DateOnlyTypeHandler;
import org.apache.ibatis.type.DateTypeHandler;
import org.apache.ibatis.type.DoubleTypeHandler;
import org.apache.ibatis.type.IntegerTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.LongTypeHandler;
import org.apache.ibatis.type.TypeHandler;
import org.apache.log4j.Logger;

/**
 * 系统对象查询服务对象，使用此对象提供通用系统对象查询服务。
 */
public final class SystemObjectService<T> {
	
	/**
	 * 默认的查询种类
	 */
	public final static String DEFAULT_QUERY_CATEGORY = "Simple";
	
	/**
	 * 空值返回空字符串的类型处理器
	 *
	 */
	private class EmptyStringIfNull implements TypeHandler {
		
		@Override
		public void setParameter(PreparedStatement ps, int i, Object parameter,
                JdbcType jdbcType) throws SQLException {
		
		}
		
		/**
		 * Calls getString twice and turns a SQL NULL into an empty string, so every text-like
		 * column mapped through this handler yields "" instead of null.
		 */
		@Override
		public Object getResult(ResultSet rs, String columnName)
                throws SQLException {
			return rs.getString(columnName) == null ? "" : rs.getString(columnName);
		}
		
		/**
		 * Same null-to-empty rule for callable statements, addressed by column index instead of
		 * column name.
		 */
		@Override
		public Object getResult(CallableStatement cs, int columnIndex)
                throws SQLException {
			return cs.getString(columnIndex) == null ? "" : cs.getString(columnIndex);
		}
	}
	
	/**
	 * 结果行计算统计器
	 */
	private class RowCountHandler implements ResultHandler {
		/**
		 * Running sum of the row-count field over all rows of the count query; with a GROUP BY
		 * there is one row per group, so groups counting 3 and 5 sum to 8.
		 */
		private int rowCount = 0;
		
		/**
		 * The builder's summary fields; each row overwrites their values, so after the query each
		 * field holds the value from the last row handled.
		 */
		private final SummaryField<?>[] fields;
		
		public RowCountHandler(SummaryField<?>[] summaryFields) {
			fields = summaryFields;
		}
		
		@Override
		public void handleResult(ResultContext context) {
			// The count statement's result map targets ConcurrentHashMap keyed by each summary
			// field's alias, so values are looked up by alias here.
			Map map = (Map) context.getResultObject();
			if (logger.isDebugEnabled()) {
				logger.debug(map);
			}
			for (SummaryField<?> field : fields) {
				field.setValue(map.get(field.getAliasName()));
				if (field.isRowCountField()) {
					// Only fields flagged as row-count fields add to the total; other summary
					// fields just carry their last value.
					rowCount += field.getValue(Integer.class);
				}
			}
		}
		
		public int getRowCount() {
			return rowCount;
		}
	}
	
	private class InflactionParser {
		private String inflacted(SysObjectsEntity soe) throws Exception {
			StringBuilder sbResult = new StringBuilder(soe.getObjectDefine());
			int beginIndex = sbResult.indexOf("~");
			while (beginIndex != -1) {
				beginIndex = sbResult.indexOf("~", beginIndex + 1);
			}
			
			return sbResult.toString();
		}
	}
	
	private static final Logger logger = Logger.getLogger(SystemObjectService.class);
	
	/**
	 * Source of the object definition, parameters, paging bounds, providers, summary fields and
	 * feature switches read by every builder method; the count builders also append a count field
	 * to its summary fields.
	 */
	private SystemObjectServiceBuilder builder = null;
	
	/**
	 * Row type used for the result map of every query, insert, update and delete statement; the
	 * count statements map to ConcurrentHashMap instead.
	 */
	private final Class<T> mapClazz;
	
	public SystemObjectService(Class<T> clazz, SystemObjectServiceBuilder builder) {
		mapClazz = clazz;
		this.builder = builder;
	}
	
	/**
	 * 针对非Query对象组织动态sql
	 *
	 * @param session      SQL会话对象
	 * @param soe          系统对象定义
	 * @param provider     当系统对象有译名字典时，需要提供此类的代码集定义提供程序
	 * @param parameters   查询参数
	 * @param queryCategory 查询条件种类
	 * @return 构建后的动态SQL语句
	 * @throws Exception 组织SQL失败
	 */
	private MappedStatement buildDynamicSQL(String dbVendor, SqlSession session,
                                            SysObjectsEntity soe, ICodeSetProvider provider,
                                            IWhereProvider whereProvider, Map<String, Object> parameters,
                                            String queryCategory, RowBoundsEx rowBounds) throws Exception {
		// A null RowBoundsEx means no paging; any non-null value asks for paging.
		boolean pagination = null != rowBounds;
		StringBuffer sbFields = new StringBuffer();
		List<SysObjectPropsEntity> sortFields = new ArrayList<>();
		// Builds the select list one property at a time; a field NAME with property name gives
		// "NAME as name", a field whose name equals its property name is listed bare, and a
		// computed field gives "(expr) as name".
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sope.isSortable()) {
				sortFields.add(sope);
			}
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			if (sope.isComputeField()) {
				sbFields.append(String.format("(%s) as %s", sope.getExpression(),
						sope.getPropName()));
			} else {
				if (sope.getFieldName().equals(sope.getPropName())) {
					sbFields.append(sope.getFieldName());
				} else {
					sbFields.append(String.format("%s as %s",
							sope.getFieldName(),
							sope.getPropName()));
				}
			}
			// A lookup field adds a correlated subquery that picks the dictionary's display field
			// where its value field equals this row's field, aliased as the lookup field name;
			// without a provider, no lookup column is added.
			if (sope.isLookup() && sope.isBuiltInTranslateAction()) {
				if (null != provider) {
					ICodeMngr cm = (ICodeMngr) provider.getCodeSetDefination(session, sope.getDictionaryName());
					if (null == cm) {
						logger.warn(String.format("字段'%s'定义了无效的字典:%s",
								sope.getPropName(), sope.getDictionaryName()));
						// The continue only skips the lookup column, because the property itself
						// and its sortable flag have already been recorded above.
						continue;
					}
					sbFields.append(String.format(",(SELECT %s FROM (%s) a WHERE a.%s = %s) as %s",
							cm.getDisplayField(),
							cm.getExpression(),
							cm.getValueField(),
							sope.getFieldName(),
							sope.getLookupFieldName()));
				}
			}
		}
		// Paged queries on SQL Server number rows with ROW_NUMBER() OVER (ORDER BY ...), so when
		// no property is sortable the primary key fields are used as the order instead.
		if (sortFields.size() <= 0 && pagination) {
			logger.warn("要求分页，但是尚未指定排序列，将尝试使用PK为默认排序列");
			sortFields.addAll(soe.getPrimaryKeyFields());
		}
		StringBuffer sbSorts = new StringBuffer();
		StringBuffer sbAliasSorts = new StringBuffer();
		// Orders sort columns by ascending sortPosition, so a position of 1 comes before 2 in the
		// ORDER BY list.
		Collections.sort(sortFields, new Comparator<SysObjectPropsEntity>() {
			@Override
			public int compare(SysObjectPropsEntity o1, SysObjectPropsEntity o2) {
				return o1.getSortPosition() - o2.getSortPosition();
			}
		});
		for (SysObjectPropsEntity sope : sortFields) {
			if (sbSorts.length() > 0) {
				sbSorts.append(",");
			}
			// MySQL applies ORDER BY outside the derived table, where only property aliases are
			// visible, so it sorts by property name; the SQL Server builder only tests sbSorts for
			// emptiness and orders by sbAliasSorts. A blank direction defaults to ASC.
			sbSorts.append(String.format("%s %s",
					"mysql".equalsIgnoreCase(dbVendor) ? sope.getPropName() : sope.getFieldName(),
					StringUtil.isNullOrEmpty(sope.getSortDirection()) ? "ASC" : sope.getSortDirection()));
			if (sbAliasSorts.length() > 0) {
				sbAliasSorts.append(",");
			}
			sbAliasSorts.append(String.format("%s %s",
					sope.getPropName(),
					StringUtil.isNullOrEmpty(sope.getSortDirection()) ? "ASC" : sope.getSortDirection()));
		}
		String sql = null;
		// The vendor string comes from the "gaia.driver" configuration variable, matched without
		// case; any value other than sqlserver or mysql throws.
		if ("sqlserver".equalsIgnoreCase(dbVendor)) {
			sql = getPaginateSQLServer(soe, whereProvider, parameters, queryCategory, rowBounds,
					pagination, sbFields, sbSorts, sbAliasSorts);
		} else if ("mysql".equalsIgnoreCase(dbVendor)) {
			sql = getPaginateMySQL(soe, whereProvider, parameters, queryCategory, rowBounds,
					pagination, sbFields, sbSorts);
		} else {
			throw new Exception("无效的数据库驱动");
		}
		
		String compliedSQL = sql;
		// FreeMarker runs first so the ${r'#{name}'} placeholders become MyBatis #{name} markers
		// before parsing.
		if (builder.isNeedComplier()) {
			//在ibatis解析SQL之前，先使用Freemarker进行参数的填充
			compliedSQL = complieSQL(soe, parameters, compliedSQL);
		}
		
		// SqlSourceBuilder turns each #{name} into a JDBC "?" bound from the Map parameter; the
		// statement has no id and one inline result map built from the object's properties.
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(compliedSQL, Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						mapClazz, buildResultMappings(session, provider, soe));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
	}
	
	/**
	 * 构建返回类型的映射关系
	 *
	 * @param session  数据库会话对象
	 * @param provider 代码提供者
	 * @param soe      系统对象
	 * @return 返回字段的映射关系对象
	 */
	private List<ResultMapping> buildResultMappings(SqlSession session, ICodeSetProvider provider,
                                                    SysObjectsEntity soe) {
		// Creates one mapping per property, using the property name as both Java property and
		// column, because the select list aliases each column to its property name. The handler is
		// chosen by data type, matched without case; for example "decimal" and "NUMERIC" both use
		// DoubleTypeHandler, and any unlisted type uses EmptyStringIfNull.
		List<ResultMapping> reusltMappings = new ArrayList<ResultMapping>();
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if ("INT".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new IntegerTypeHandler()).build());
			} else if ("LONG".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new LongTypeHandler()).build());
			} else if ("NUMERIC".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new DoubleTypeHandler()).build());
			} else if ("DECIMAL".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new DoubleTypeHandler()).build());
			} else if ("DATE".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new DateOnlyTypeHandler()).build());
			} else if ("DATETIME".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new DateTypeHandler()).build());
			} else if ("CHAR8DATE".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new Char8DateHandler()).build());
			} else if ("BOOLEAN".equalsIgnoreCase(sope.getDataType())) {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new BooleanTypeHandler()).build());
			} else {
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getPropName(), sope.getPropName(), new EmptyStringIfNull()).build());
			}
			// Mirrors the lookup subquery in the select list, so a lookup column is mapped only
			// when both the provider and its dictionary resolve.
			if (sope.isLookup() && sope.isBuiltInTranslateAction()) {
				//定义了字典的列需要添加查找列
				if (null == provider) {
					logger.warn("定义了字典列但是没有提供字典集提供商");
					continue;
				}
				ICodeMngr cm = (ICodeMngr) provider.getCodeSetDefination(session, sope.getDictionaryName());
				if (null == cm) {
					logger.warn(String.format("字段'%s'定义了无效的字典:%s",
							sope.getPropName(), sope.getDictionaryName()));
					continue;
				}
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						sope.getLookupFieldName(), sope.getLookupFieldName(),
						new EmptyStringIfNull()).build());
			}
		}
		return reusltMappings;
	}
	
	/**
	 * Produces "WITH CODE_with AS (SELECT * FROM (SELECT fields FROM source)alias_CODE WHERE ...)"
	 * followed by an outer SELECT over that CTE. Paging filters on a ROW_NUMBER() column computed
	 * in the order of sbAliasSorts.
	 */
	private String getPaginateSQLServer(SysObjectsEntity soe, IWhereProvider whereProvider, Map<String, Object> parameters,
                                        String queryCategory, RowBoundsEx rowBounds, boolean pagination,
                                        StringBuffer sbFields, StringBuffer sbSorts, StringBuffer sbAliasSorts)
			throws Exception {
		StringBuffer sbSQL = new StringBuffer();
		if (pagination && sbSorts.length() <= 0) {
			logger.warn("传入了分页参数，但是未指定排序列，无法进行正确的分页，" + soe.getObjectCode());
		}
		// Paging is switched off when there is nothing to order by, because ROW_NUMBER() needs an
		// ORDER BY.
		pagination = pagination && sbSorts.length() > 0;
		
		String aliasName = String.format("alias_%s", soe.getObjectCode());
		String withAliasName = String.format("%s_with", soe.getObjectCode());
		
		sbSQL.append(String.format("WITH %s AS (SELECT * FROM (SELECT ", withAliasName));
		sbSQL.append(sbFields);
		sbSQL.append(" FROM ");
		// A view selects straight from the named system object; a query object wraps its
		// definition text as a derived table aliased inner_alias_CODE.
		if ("view".equalsIgnoreCase(soe.getObjectType())) {
			sbSQL.append(soe.getSystemObject());
		} else if ("query".equalsIgnoreCase(soe.getObjectType())) {
			sbSQL.append("(");
			sbSQL.append(new InflactionParser().inflacted(soe));
			sbSQL.append(String.format(") inner_%s", aliasName));
		} else {
			throw new Exception("系统对象类型定义有误");
		}
		String where = "";
		// A provider that also implements IWhereProviderContext gets the parameter map before
		// buildWhere is called, so it can build its text from them.
		if (null != whereProvider) {
			if (whereProvider instanceof IWhereProvider.IWhereProviderContext) {
				((IWhereProvider.IWhereProviderContext) whereProvider).setContext(parameters);
			}
			where = whereProvider.buildWhere();
		}
		
		StringBuffer sbWhere = null;
		// When this switch is off, no WHERE clause is emitted at all, including the provider's
		// text.
		if (builder.isAppendQueryCondition()) {
			if (logger.isDebugEnabled()) {
				logger.debug("启用了查询条件输出");
			}
			sbWhere = buildSQLWhere(soe, parameters, queryCategory, where);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("关闭了查询条件输出");
			}
		}
		sbSQL.append(String.format(")%s", aliasName));
		if (null != sbWhere && sbWhere.length() > 0) {
			sbSQL.append(" WHERE ");
			sbSQL.append(sbWhere);
		}
		sbSQL.append(")");
		if (pagination) {
			// The ROW_NUMBER() column is named row_number and ordered by property aliases, since
			// the CTE exposes only aliased columns; the optional WITH(NOLOCK) hint applies to
			// reads from the CTE.
			sbSQL.append(String.format("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (order by %s) as row_number FROM %s%s) %s_outer",
					sbAliasSorts.toString(), withAliasName, (soe.isEnableNoLock() ? " WITH(NOLOCK)" : ""), aliasName));
		} else {
			sbSQL.append(String.format("SELECT * FROM (SELECT * FROM %s%s) %s_outer", withAliasName, (soe.isEnableNoLock() ? " WITH(NOLOCK)" : ""), aliasName));
		}
		if (pagination) {
			// Lower bound exclusive, upper bound inclusive: offset 20 and limit 10 keep row
			// numbers 21 to 30.
			sbSQL.append(String.format(" WHERE row_number>%d AND row_number<=%d ", rowBounds.getOffset(),
					rowBounds.getOffset() + rowBounds.getLimit()));
		}
		// The final ORDER BY keeps the page rows in sort order, because the outer SELECT does not
		// keep the order used inside ROW_NUMBER().
		if (sbAliasSorts.length() > 0) {
			sbSQL.append(" ORDER BY ");
			sbSQL.append(sbAliasSorts);
		}
		
		return sbSQL.toString();
	}
	
	/**
	 * A view gives "SELECT * FROM ( SELECT fields FROM source) alias_CODE_inner", and a query
	 * object gives "SELECT * FROM ( SELECT fields FROM (define) alias_CODE_inner) alias_CODE".
	 * WHERE, ORDER BY and LIMIT are then added at the outer level.
	 */
	private String getPaginateMySQL(SysObjectsEntity soe, IWhereProvider whereProvider, Map<String, Object> parameters,
                                    String queryCategory, RowBoundsEx rowBounds, boolean pagination,
                                    StringBuffer sbFields, StringBuffer sbSorts) throws Exception {
		StringBuffer sbSQL = new StringBuffer();
		String aliasName = String.format("alias_%s", soe.getObjectCode());
		if ("view".equalsIgnoreCase(soe.getObjectType())) {
			sbSQL.append("SELECT * FROM ( SELECT ");
			sbSQL.append(sbFields);
			sbSQL.append(" FROM ");
			sbSQL.append(soe.getSystemObject());
			sbSQL.append(String.format(") %s_inner", aliasName));
		} else if ("query".equalsIgnoreCase(soe.getObjectType())) {
			sbSQL.append("SELECT * FROM ( SELECT ");
			sbSQL.append(sbFields);
			sbSQL.append(" FROM ");
			sbSQL.append("(");
			// Unlike the SQL Server builder, the definition text is inserted exactly as stored.
			sbSQL.append(soe.getObjectDefine());
			sbSQL.append(String.format(") %s_inner) %s", aliasName, aliasName));
		} else {
			throw new Exception("系统对象类型定义有误");
		}
		String where = "";
		if (null != whereProvider) {
			if (whereProvider instanceof IWhereProvider.IWhereProviderContext) {
				((IWhereProvider.IWhereProviderContext) whereProvider).setContext(parameters);
			}
			where = whereProvider.buildWhere();
		}
		// Conditions are always applied here; the builder's isAppendQueryCondition switch is read
		// only on the SQL Server path.
		StringBuffer sbWhere = buildSQLWhere(soe, parameters, queryCategory, where);
		if (sbWhere.length() > 0) {
			sbSQL.append(" WHERE ");
			sbSQL.append(sbWhere);
		}
		if (sbSorts.length() > 0) {
			sbSQL.append(" ORDER BY ");
			sbSQL.append(sbSorts);
		}
		if (pagination) {
			// MySQL's "limit offset,count" form: offset 20 and limit 10 give " limit 20,10", the
			// 21st to 30th rows. Paging stays on here even when there is no ORDER BY.
			sbSQL.append(String.format(" limit %d,%d", rowBounds.getOffset(), rowBounds.getLimit()));
		}
		
		return sbSQL.toString();
	}
	
	/**
	 * 针对Query对象组织动态SQL
	 *
	 * @param session      SQL会话对象
	 * @param soe          系统对象定义
	 * @param provider     当系统对象有译名字典时，需要提供此类的代码集定义提供程序
	 * @param parameters   查询参数
	 * @param queryCategory 查询条件种类
	 * @return 构建后的动态SQL语句
	 * @throws Exception 构建SQL失败
	 */
	private MappedStatement buildQuerySQL(String dbVendor, SqlSession session,
                                          SysObjectsEntity soe, ICodeSetProvider provider,
                                          IWhereProvider whereProvider,
                                          Map<String, Object> parameters, String queryCategory,
                                          RowBoundsEx rowBounds) throws Exception {
		// Same assembly as buildDynamicSQL, except there is no primary key fallback for the sort
		// order, a "*" select list is used when there are no properties, and a non-blank object
		// definition is required.
		boolean pagination = null != rowBounds;
		StringBuffer sbFields = new StringBuffer();
		StringBuffer sbSorts = new StringBuffer();
		StringBuffer sbAliasSorts = new StringBuffer();
		
		List<SysObjectPropsEntity> sortFields = new ArrayList<>();
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sope.isSortable()) {
				sortFields.add(sope);
			}
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			if (sope.isComputeField()) {
				sbFields.append(String.format("(%s) as %s",
						sope.getExpression(),
						sope.getPropName()));
			} else {
				if (sope.getFieldName().equals(sope.getPropName())) {
					sbFields.append(sope.getFieldName());
				} else {
					sbFields.append(String.format("%s as %s",
							sope.getFieldName(),
							sope.getPropName()));
				}
			}
			// Adds the same dictionary lookup subquery as buildDynamicSQL; an unresolved
			// dictionary skips only the lookup column.
			if (sope.isLookup() && sope.isBuiltInTranslateAction()) {
				if (null != provider) {
					ICodeMngr cm = (ICodeMngr) provider.getCodeSetDefination(session, sope.getDictionaryName());
					if (null == cm) {
						logger.warn(String.format("系统对象'%s'的字段'%s'定义了无效的字典:%s",
								soe.getObjectCode(), sope.getPropName(), sope.getDictionaryName()));
						continue;
					}
					sbFields.append(String.format(",(SELECT %s FROM (%s) a WHERE a.%s = %s) as %s",
							cm.getDisplayField(),
							cm.getExpression(),
							cm.getValueField(),
							sope.getFieldName(),
							sope.getLookupFieldName()));
				}
			}
		}
		Collections.sort(sortFields, new Comparator<SysObjectPropsEntity>() {
			@Override
			public int compare(SysObjectPropsEntity o1, SysObjectPropsEntity o2) {
				return o1.getSortPosition() - o2.getSortPosition();
			}
		});
		for (SysObjectPropsEntity sope : sortFields) {
			if (sbSorts.length() > 0) {
				sbSorts.append(",");
			}
			sbSorts.append(String.format("%s %s",
					"mysql".equalsIgnoreCase(dbVendor) ? sope.getPropName() : sope.getFieldName(),
					StringUtil.isNullOrEmpty(sope.getSortDirection()) ? "ASC" : sope.getSortDirection()));
			if (sbAliasSorts.length() > 0) {
				sbAliasSorts.append(",");
			}
			sbAliasSorts.append(String.format("%s %s",
					sope.getPropName(),
					StringUtil.isNullOrEmpty(sope.getSortDirection()) ? "ASC" : sope.getSortDirection()));
		}
		// With no properties defined, the outer query selects every column of the definition.
		if (sbFields.length() <= 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("未指定输出字段，将使用*");
			}
			sbFields.append("*");
		}
		// A query object's SQL comes from its definition text, so a null or blank definition fails
		// here before any vendor SQL is built.
		if (null == soe.getObjectDefine() || soe.getObjectDefine().trim().isEmpty()) {
			throw new SQLException("对象定义有误，系统对象定义字段无有效值");
		}
		String sql = null;
		if ("sqlserver".equalsIgnoreCase(dbVendor)) {
			sql = getPaginateSQLServer(soe, whereProvider, parameters, queryCategory, rowBounds,
					pagination, sbFields, sbSorts, sbAliasSorts);
		} else if ("mysql".equalsIgnoreCase(dbVendor)) {
			sql = getPaginateMySQL(soe, whereProvider, parameters, queryCategory, rowBounds,
					pagination, sbFields, sbSorts);
		} else {
			throw new Exception("无效的数据库驱动");
		}
		String compliedSQL = sql;
		if (builder.isNeedComplier()) {
			//在ibatis解析SQL之前，先使用Freemarker进行参数的填充
			compliedSQL = complieSQL(soe, parameters, compliedSQL);
		}
		
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(compliedSQL, Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						mapClazz, buildResultMappings(session, provider, soe));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
	}
	
	/**
	 * Renders the SQL as a FreeMarker template with the parameter map as its data model, so any
	 * ${...} expression in the SQL is resolved from the parameters. A new Configuration and loader
	 * are created on every call, and template errors are logged and rethrown to the caller.
	 */
	private String complieSQL(SysObjectsEntity soe, Map<String, Object> parameters,
                              String sql) throws IOException, TemplateException {
		StringTemplateLoader templateLoader = new StringTemplateLoader();
		// The template is registered under the object code, the same name getTemplate looks up
		// below.
		templateLoader.putTemplate(soe.getObjectCode(), sql);
		Configuration configuration = new Configuration();
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		configuration.setTemplateLoader(templateLoader);
		configuration.setDefaultEncoding("UTF-8");
		
		StringWriter writer = null;
		String compliedSQL = "";
		try {
			writer = new StringWriter();
			Template template = configuration.getTemplate(soe.getObjectCode());
			// The parameter map is the root data model, so template variables are its keys.
			template.process(parameters, writer);
			compliedSQL = writer.toString();
		} catch (IOException e) {
			logger.error(e);
			throw e;
		} catch (TemplateException e) {
			logger.error(e);
			throw e;
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return compliedSQL;
	}
	
	/**
	 * 构建系统对象对应的INSERT语句
	 *
	 * @param session SQL会话对象
	 * @param soe     系统对象描述对象
	 * @return 可执行的INSERT语句
	 * @throws SQLException 构建SQL语句失败
	 */
	private MappedStatement buildInsertSQL(SqlSession session, SysObjectsEntity soe)
			throws SQLException {
		// Leaves out computed, read-only and primary key properties, so with fields NAME and AGE
		// the result is "INSERT INTO source(NAME,AGE)VALUES(#{name},#{age})".
		StringBuffer sbFields = new StringBuffer();
		StringBuffer sbVariables = new StringBuffer();
		
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sope.isComputeField() || sope.isReadOnly() || sope.isPk()) //跳过计算字段
			{
				continue;
			}
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			sbFields.append(sope.getFieldName());
			if (sbVariables.length() > 0) {
				sbVariables.append(",");
			}
			sbVariables.append("#{");
			sbVariables.append(sope.getPropName());
			sbVariables.append("}");
		}
		
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("INSERT INTO ");
		sbSQL.append(soe.getSystemObject());
		sbSQL.append("(");
		sbSQL.append(sbFields);
		sbSQL.append(")");
		sbSQL.append("VALUES(");
		sbSQL.append(sbVariables);
		sbSQL.append(")");
		
		if (logger.isDebugEnabled()) {
			logger.debug("Dynamic INSERT SQL: " + sbSQL);
		}
		
		// The statement is run by Executor.update in updateSysObject; its result map is built with
		// no code-set provider, so it holds no lookup columns.
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(sbSQL.toString(), Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						mapClazz, buildResultMappings(session, null, soe));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		
		return statementBuilder.build();
	}
	
	/**
	 * 构建系统对象对应的UPDATE语句
	 *
	 * @param session SQL会话对象
	 * @param soe     系统对象描述对象
	 * @return 可执行的UPDATE语句
	 * @throws SQLException 构建SQL语句失败
	 */
	private MappedStatement buildUpdateSQL(SqlSession session, SysObjectsEntity soe)
			throws SQLException {
		// Key properties go to the WHERE clause joined with AND and skip the SET list; computed
		// and read-only properties are left out. Keys ID and REV with field NAME give "UPDATE
		// source SET NAME=#{name} WHERE ID=#{id} AND REV=#{rev}".
		StringBuffer sbFields = new StringBuffer();
		StringBuffer sbWhere = new StringBuffer();
		
		boolean pkFound = false;
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sope.isPk()) {
				if (sbWhere.length() > 0) {
					sbWhere.append(" AND ");
				}
				sbWhere.append(String.format("%s=#{%s}", sope.getFieldName(), sope.getPropName()));
				pkFound = true;
				continue;
			}
			if (sope.isComputeField() || sope.isReadOnly()) //跳过计算字段,以及不更新字段
			{
				continue;
			}
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			sbFields.append(String.format("%s=#{%s}", sope.getFieldName(), sope.getPropName()));
		}
		
		// Without a key the statement would have no WHERE clause, so the method throws before
		// building any SQL.
		if (!pkFound) {
			throw new SQLException(String.format("系统对象：%s(%s)未定义主键",
					soe.getObjectName(),
					soe.getObjectCode()));
		}
		
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("UPDATE ");
		sbSQL.append(soe.getSystemObject());
		sbSQL.append(" SET ");
		sbSQL.append(sbFields);
		sbSQL.append(" WHERE ");
		sbSQL.append(sbWhere);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Dynamic UPDATE SQL: " + sbSQL);
		}
		
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(sbSQL.toString(), Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						mapClazz, buildResultMappings(session, null, soe));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
		
	}
	
	/**
	 * 构建查询WHERE语句
	 *
	 * @param soe          系统对象定义对象
	 * @param queryParams  查询参数对象
	 * @param queryCategory 查询条件种类
	 * @param additionalWhere 附加的WHERE条件
	 * @return 组装后的WHERE条件
	 */
	private StringBuffer buildSQLWhere(SysObjectsEntity soe, Map<String, Object> queryParams,
                                       String queryCategory, String additionalWhere)
			throws Exception {
		// Starts from the provider's WHERE text and then appends one parenthesised block per
		// condition group. With provider text "x=1" and two ungrouped conditions a and b, the
		// result is "x=1 AND ( a = #{a} OR  b = #{b})", using the default relations.
		StringBuffer sbWhere = new StringBuffer(StringUtil.isNullOrEmpty(additionalWhere) ? "" : additionalWhere);
		if (logger.isDebugEnabled()) {
			logger.debug("queryCategory=" + queryCategory);
		}
		// The MySQL choice here comes from the object's own vendor field, not from the
		// "gaia.driver" variable used to pick the pagination builder.
		boolean mysql = "mysql".equalsIgnoreCase(soe.getDbVender());
		List<SysObjectQueryEntity> queries = soe.getQueriesByCategory(queryCategory);
		//按照组别名称进行组别内字段组装
		Collections.sort(queries, new Comparator<SysObjectQueryEntity>() {
			@Override
			public int compare(SysObjectQueryEntity o1, SysObjectQueryEntity o2) {
				if (StringUtil.isNullOrEmpty(o1.getGroupName())
						&& StringUtil.isNullOrEmpty(o2.getGroupName())) {
					return 0;
				} else if (StringUtil.isNullOrEmpty(o1.getGroupName())) {
					return -1;
				} else if (StringUtil.isNullOrEmpty(o2.getGroupName())) {
					return 1;
				} else {
					return o1.getGroupName().compareTo(o2.getGroupName());
				}
			}
		});
		//取出组别间的关系定义，为了生成(条件A and 条件B) or (条件C or 条件D)样式的多条件查询
		Map<String, SysObjectQueryGroupEntity> queryGroupMap = new HashMap<>();
		// Maps each group name to its relation settings; groups without an entry use
		// defaultRelation.
		if (null != soe.getQueryGroups()) {
			for (SysObjectQueryGroupEntity sqge : soe.getQueryGroups()) {
				queryGroupMap.put(sqge.getGroupName(), sqge);
			}
		}
		//设置默认的组别间关系
		SysObjectQueryGroupEntity defaultRelation = new SysObjectQueryGroupEntity();
		defaultRelation.setGroupInnerRelation("OR");
		defaultRelation.setGroupRelation("AND");
		SysObjectQueryGroupEntity currentRelation = defaultRelation;
		Map<String, StringBuffer> relationMap = new HashMap<>();
		for (SysObjectQueryEntity query : queries) {
			// With no parameter map, a required condition throws and every other condition is
			// skipped.
			if (null == queryParams) {
				if (query.isRequired()) {
					throw new Exception(String.format("没有提供必要参数：%s", query.getVarName()));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("忽略提交者没有提供的参数：%s", query.getVarName()));
					}
					continue;
				}
			}
			// Only the presence of the key counts, so a key mapped to null still adds its
			// condition.
			if (queryParams.containsKey(query.getVarName())) {
				if (StringUtil.isNullOrEmpty(query.getFieldName())) {
					logger.warn("忽略没有字段名的查询条件，变量名：" + query.getVarName());
					continue;
				}
				StringBuffer sbInnerGroupWhere = null;
				// Each group, including the null group name, gets its own buffer, which is filled
				// here and wrapped in parentheses after the loop.
				if (relationMap.containsKey(query.getGroupName())) {
					sbInnerGroupWhere = relationMap.get(query.getGroupName());
				} else {
					sbInnerGroupWhere = new StringBuffer();
					relationMap.put(query.getGroupName(), sbInnerGroupWhere);
				}
				currentRelation = queryGroupMap.containsKey(query.getGroupName()) ?
						queryGroupMap.get(query.getGroupName()) : defaultRelation;
				//追加内部关系
				if (sbInnerGroupWhere.length() > 0) {
					// The group's inner relation goes only between conditions, never before the
					// first one.
					sbInnerGroupWhere.append(String.format(" %s ", currentRelation.getGroupInnerRelation()));
				}
				//支持多个测试值的in, not in查询
				if ("in".equalsIgnoreCase(query.getVarOperator()) && null != queryParams.get(query.getVarName())) {
					Object value = queryParams.get(query.getVarName());
					Object[] valueArrays = null;
					if (value.getClass().isArray()) {
						valueArrays = (Object[]) queryParams.get(query.getVarName());
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("传入非数组参数，尝试用','进行分割之");
						}
						valueArrays = value.toString().split(",");
					}
					sbInnerGroupWhere.append(String.format(" %s %s (", query.getFieldName(), query.getVarOperator()));
					for (int i = 0; i < valueArrays.length; i++) {
						String vName = query.getVarName() + i;
						if (i > 0) {
							sbInnerGroupWhere.append(",");
						}
						sbInnerGroupWhere.append(String.format("${r'#{%s}'}", vName));
						// Writes the numbered element parameters into the caller's map, so they
						// exist when MyBatis binds the statement.
						queryParams.put(vName, valueArrays[i]);
					}
					sbInnerGroupWhere.append(")");
				} else
					//支持多个测试值的not in查询
					if ("not in".equalsIgnoreCase(query.getVarOperator()) && null != queryParams.get(query.getVarName())) {
						Object value = queryParams.get(query.getVarName());
						Object[] valueArrays = null;
						if (value.getClass().isArray()) {
							valueArrays = (Object[]) queryParams.get(query.getVarName());
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("传入非数组参数，尝试用','进行分割之");
							}
							valueArrays = value.toString().split(",");
						}
						sbInnerGroupWhere.append(String.format(" %s %s (", query.getFieldName(), query.getVarOperator()));
						for (int i = 0; i < valueArrays.length; i++) {
							String vName = query.getVarName() + i;
							if (i > 0) {
								sbInnerGroupWhere.append(",");
							}
							sbInnerGroupWhere.append(String.format("${r'#{%s}'}", vName));
							queryParams.put(vName, valueArrays[i]);
						}
						sbInnerGroupWhere.append(")");
					} else
						//参数为注入类型则不进行参数化处理
						if ("fn".equalsIgnoreCase(query.getVarOperator())) {
							sbInnerGroupWhere.append(StringUtil.isNullOrEmpty(query.getFnExpression()) ?
									query.getCtrlArgument() : query.getFnExpression());
						} else if ("charindex".equalsIgnoreCase(query.getVarOperator())) {
							// CHARINDEX returns the one-based position of the value inside the
							// field, so "> 0" keeps rows whose field contains the value.
							sbInnerGroupWhere.append(String.format(" CHARINDEX(${r'#{%s}'},%s) > 0",
									query.getVarName(),
									query.getFieldName()));
						} else if ("date".equalsIgnoreCase(query.getVarType())) {
							if (mysql) {
								sbInnerGroupWhere.append(String.format(" %s %s str_to_date(${r'#{%s}'}, '%%Y%%m%%d')",
										query.getFieldName(),
										query.getVarOperator(),
										query.getVarName()));
							} else {
								sbInnerGroupWhere.append(String.format(" %s %s convert(datetime, ${r'#{%s}'}, 112)",
										query.getFieldName(),
										query.getVarOperator(),
										query.getVarName()));
							}
						} else if ("datetime".equalsIgnoreCase(query.getVarType())) {
							// Datetime values are cast on the database side, so the parameter must
							// be in a format the database can cast.
							sbInnerGroupWhere.append(String.format(" %s %s cast(${r'#{%s}'} as datetime)",
									query.getFieldName(),
									query.getVarOperator(),
									query.getVarName()));
						} else if ("char8date".equalsIgnoreCase(query.getVarType())) {
							if (mysql) {
								sbInnerGroupWhere.append(String.format("date_format(%s, '%%Y%%m%%d') %s ${r'#{%s}'} ",
										query.getFieldName(),
										query.getVarOperator(),
										query.getVarName()));
							} else {
								sbInnerGroupWhere.append(String.format("convert(char(8), %s, 112) %s ${r'#{%s}'} ",
										query.getFieldName(),
										query.getVarOperator(),
										query.getVarName()));
							}
						} else if ("like".equalsIgnoreCase(query.getVarOperator())) {
							// A like value with no "%" is wrapped on both sides, so "abc" becomes
							// "%abc%"; a value that already has a "%" is kept, letting callers
							// write their own pattern.
							sbInnerGroupWhere.append(String.format(" %s %s ${r'#{%s}'}", query.getFieldName(),
									query.getVarOperator(), query.getVarName()));
							if (null != queryParams.get(query.getVarName()) &&
									queryParams.get(query.getVarName()).toString().indexOf("%") == -1) {
								queryParams.put(query.getVarName(),
										String.format("%%%s%%", queryParams.get(query.getVarName())));
							}
						} else if ("startWith".equalsIgnoreCase(query.getVarOperator())) {
							// startWith appends "%" only, so "abc" becomes "abc%"; the SQL
							// operator is always like.
							sbInnerGroupWhere.append(String.format(" %s like ${r'#{%s}'}", query.getFieldName(),
									query.getVarName()));
							if (null != queryParams.get(query.getVarName()) &&
									queryParams.get(query.getVarName()).toString().indexOf("%") == -1) {
								queryParams.put(query.getVarName(), String.format("%s%%", queryParams.get(query.getVarName())));
							}
						} else if ("endWith".equalsIgnoreCase(query.getVarOperator())) {
							// endWith prepends "%" only, so "abc" becomes "%abc".
							sbInnerGroupWhere.append(String.format(" %s like ${r'#{%s}'}", query.getFieldName(),
									query.getVarName()));
							if (null != queryParams.get(query.getVarName()) &&
									queryParams.get(query.getVarName()).toString().indexOf("%") == -1) {
								queryParams.put(query.getVarName(), String.format("%%%s", queryParams.get(query.getVarName())));
							}
						} else {
							// Any other operator is inserted as written, for example ">=" gives "
							// AGE >= #{age}" after rendering.
							sbInnerGroupWhere.append(String.format(" %s %s ${r'#{%s}'}", query.getFieldName(),
									query.getVarOperator(), query.getVarName()));
						}
			} else {
				// A required condition whose key is missing fails the whole query; an optional one
				// is left out.
				if (query.isRequired()) {
					throw new Exception(String.format("没有提供必要参数：%s", query.getVarName()));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("忽略提交者没有提供的参数：%s", query.getVarName()));
					}
				}
			}
		}
		//开始按照组别生成组内条件间以及组件关系
		for (String groupName : relationMap.keySet()) {
			StringBuffer sbGroupWhere = relationMap.get(groupName);
			currentRelation = queryGroupMap.containsKey(groupName) ? queryGroupMap.get(groupName) : defaultRelation;
			if (sbWhere.length() > 0) {
				sbWhere.append(String.format(" %s ", currentRelation.getGroupRelation()));
			}
			sbWhere.append("(");
			sbWhere.append(sbGroupWhere);
			sbWhere.append(")");
		}
		return sbWhere;
	}
	
	/**
	 * 生成DELETE SQL语句
	 *
	 * @param session SQL会话对象
	 * @param soe     系统对象描述对象
	 * @return 可执行的DELETE语句
	 * @throws SQLException 构建SQL语句失败
	 */
	private MappedStatement buildDeleteSQL(SqlSession session, SysObjectsEntity soe) throws SQLException {
		
		// Only primary key properties build the WHERE, joined with AND, so keys ID and REV give
		// "DELETE FROM source WHERE ID=#{id} AND REV=#{rev}".
		StringBuffer sbWhere = new StringBuffer();
		
		boolean pkFound = false;
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sope.isPk()) {
				if (sbWhere.length() > 0) {
					sbWhere.append(" AND ");
				}
				sbWhere.append(String.format("%s=#{%s}", sope.getFieldName(), sope.getPropName()));
				pkFound = true;
			}
		}
		
		// Without a key the statement would have no WHERE clause, so this throws before any SQL is
		// built.
		if (!pkFound) {
			throw new SQLException(String.format("系统对象：%s(%s)未定义主键",
					soe.getObjectName(),
					soe.getObjectCode()));
		}
		
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("DELETE FROM ");
		sbSQL.append(soe.getSystemObject());
		sbSQL.append(" WHERE ");
		sbSQL.append(sbWhere);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Dynamic DELETE SQL: " + sbSQL);
		}
		
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(sbSQL.toString(), Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						mapClazz, buildResultMappings(session, null, soe));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
	}
	
	/**
	 * Builds the statement that counts the rows of a view object, and any other summary
	 * expressions, under the same WHERE conditions as the main query.
	 */
	private MappedStatement buildCountDynamicSQL(SqlSession session, SysObjectsEntity soe,
                                                 ICodeSetProvider provider,
                                                 IWhereProvider whereProvider,
                                                 Map<String, Object> parameters,
                                                 String queryCategory) throws Exception {
		List<ResultMapping> reusltMappings = new ArrayList<ResultMapping>();
		StringBuffer sbFields = new StringBuffer();
		
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			if (sope.isComputeField()) {
				sbFields.append(String.format("(%s) as %s", sope.getExpression(),
						sope.getPropName()));
			} else {
				if (sope.getFieldName().equals(sope.getPropName())) {
					sbFields.append(sope.getFieldName());
				} else {
					sbFields.append(String.format("%s as %s",
							sope.getFieldName(),
							sope.getPropName()));
				}
			}
		}
		// The COUNT(1) column gets an alias from StringUtil.generateRandomJavaName with the prefix
		// "count".
		String fieldName = StringUtil.generateRandomJavaName(null, "count", 4);
		SummaryField<Integer> countField = SummaryField.build(Integer.class, fieldName, "COUNT(1)");
		countField.setRowCountField(true);
		// Adding the count field to the builder's summary fields is what makes RowCountHandler,
		// created later from builder.getSummaryFields, sum this column.
		builder.appendSummaryFields(new SummaryField[]{countField});
		
		StringBuffer sbSQL = new StringBuffer("SELECT ");
		if (builder.hasSummaryFields()) {
			boolean commaAppendNeeded = false;
			// Every summary field becomes "expression as alias", for example "COUNT(1) as
			// <alias>", with a mapping of the same alias to the field's Java type.
			for (SummaryField<?> field : builder.getSummaryFields()) {
				if (commaAppendNeeded) {
					sbSQL.append(",");
				}
				sbSQL.append(field.getExpression()).append(" as ").append(field.getAliasName());
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						field.getAliasName(), field.getAliasName(), field.getType()).build());
				commaAppendNeeded = true;
			}
		}
		// The select list matches the main query but has no lookup subqueries, because only the
		// row count is needed.
		sbSQL.append(" FROM (SELECT ").append(sbFields).append(" FROM ").append(soe.getSystemObject()).append(")")
				.append("alias_").append(soe.getObjectCode());
		String where = "";
		if (null != whereProvider) {
			if (whereProvider instanceof IWhereProvider.IWhereProviderContext) {
				((IWhereProvider.IWhereProviderContext) whereProvider).setContext(parameters);
			}
			where = whereProvider.buildWhere();
		}
		// Uses the same buildSQLWhere call as the main query, so the count covers the same rows;
		// it is not gated by isAppendQueryCondition.
		StringBuffer sbWhere = buildSQLWhere(soe, parameters, queryCategory, where);
		
		if (sbWhere.length() > 0) {
			sbSQL.append(" WHERE ");
			sbSQL.append(sbWhere);
		}
		// Summary fields that name a group field add it to a GROUP BY clause; RowCountHandler then
		// sums the per-group counts.
		if (builder.hasSummaryFields()) {
			boolean commaAppendNeeded = false;
			for (SummaryField<?> field : builder.getSummaryFields()) {
				if (!StringUtil.isNullOrEmpty(field.getGroupField())) {
					if (!commaAppendNeeded) {
						sbSQL.append(" GROUP BY ");
					} else {
						sbSQL.append(",");
					}
					sbSQL.append(field.getGroupField());
					commaAppendNeeded = true;
				}
			}
		}
		
		String compliedSQL = sbSQL.toString();
		if (builder.isNeedComplier()) {
			//在ibatis解析SQL之前，先使用Freemarker进行参数的填充
			compliedSQL = complieSQL(soe, parameters, compliedSQL);
		}
		
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(compliedSQL, Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						ConcurrentHashMap.class, reusltMappings);
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
	}
	
	/**
	 * 生成查询结果行数计数语句
	 */
	private MappedStatement buildCountQuerySQL(SqlSession session, SysObjectsEntity soe,
                                               ICodeSetProvider provider,
                                               IWhereProvider whereProvider,
                                               Map<String, Object> parameters,
                                               String queryCategory) throws Exception {
		// Count statement for query objects; it wraps the definition text in two derived tables,
		// alias_CODE_inner and alias_CODE, the same nesting as the MySQL main query.
		List<ResultMapping> reusltMappings = new ArrayList<ResultMapping>();
		StringBuffer sbFields = new StringBuffer();
		
		for (SysObjectPropsEntity sope : soe.getProperties()) {
			if (sbFields.length() > 0) {
				sbFields.append(",");
			}
			if (sope.isComputeField()) {
				sbFields.append(String.format("(%s) as %s", sope.getExpression(),
						sope.getPropName()));
			} else {
				if (sope.getFieldName().equals(sope.getPropName())) {
					sbFields.append(sope.getFieldName());
				} else {
					sbFields.append(String.format("%s as %s",
							sope.getFieldName(),
							sope.getPropName()));
				}
			}
		}
		
		// Fails early for a blank definition, the same requirement buildQuerySQL enforces.
		if (null == soe.getObjectDefine() || soe.getObjectDefine().trim().isEmpty()) {
			throw new SQLException("对象定义有误");
		}
		// Adds a row-count field to the builder exactly as buildCountDynamicSQL does.
		String fieldName = StringUtil.generateRandomJavaName(null, "count", 4);
		SummaryField<Integer> countField = SummaryField.build(Integer.class, fieldName, "COUNT(1)");
		countField.setRowCountField(true);
		builder.appendSummaryFields(new SummaryField[]{countField});
		
		StringBuffer sbSQL = new StringBuffer("SELECT ");
		
		if (builder.hasSummaryFields()) {
			boolean commaAppendNeeded = false;
			for (SummaryField<?> field : builder.getSummaryFields()) {
				if (commaAppendNeeded) {
					sbSQL.append(",");
				}
				sbSQL.append(field.getExpression()).append(" as ").append(field.getAliasName());
				if (logger.isDebugEnabled()) {
					logger.debug(field.getType().toString() + " vs. " + Integer.class.toString());
				}
				reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(),
						field.getAliasName(), field.getAliasName(), field.getType()).build());
				commaAppendNeeded = true;
			}
		}
		
		sbSQL.append(" FROM ( SELECT ");
		sbSQL.append(sbFields);
		sbSQL.append(" FROM (");
		sbSQL.append(soe.getObjectDefine());
		sbSQL.append(")");
		sbSQL.append("alias_");
		sbSQL.append(soe.getObjectCode());
		sbSQL.append("_inner");
		sbSQL.append(")");
		sbSQL.append("alias_");
		sbSQL.append(soe.getObjectCode());
		String where = "";
		if (null != whereProvider) {
			if (whereProvider instanceof IWhereProvider.IWhereProviderContext) {
				((IWhereProvider.IWhereProviderContext) whereProvider).setContext(parameters);
			}
			where = whereProvider.buildWhere();
		}
		// Shares buildSQLWhere with the main query so both see the same conditions and parameter
		// rewrites.
		StringBuffer sbWhere = buildSQLWhere(soe, parameters, queryCategory, where);
		
		if (sbWhere.length() > 0) {
			sbSQL.append(" WHERE ");
			sbSQL.append(sbWhere);
		}
		if (builder.hasSummaryFields()) {
			boolean commaAppendNeeded = false;
			for (SummaryField<?> field : builder.getSummaryFields()) {
				if (!StringUtil.isNullOrEmpty(field.getGroupField())) {
					if (!commaAppendNeeded) {
						sbSQL.append(" GROUP BY ");
					} else {
						sbSQL.append(",");
					}
					sbSQL.append(field.getGroupField());
					commaAppendNeeded = true;
				}
			}
		}
		
		String compliedSQL = sbSQL.toString();
		if (builder.isNeedComplier()) {
			//在ibatis解析SQL之前，先使用Freemarker进行参数的填充
			compliedSQL = complieSQL(soe, parameters, compliedSQL);
		}
		
		SqlSourceBuilder sqlSourceBuilder = new SqlSourceBuilder(session.getConfiguration());
		MappedStatement.Builder statementBuilder =
				new MappedStatement.Builder(session.getConfiguration(), null,
						sqlSourceBuilder.parse(compliedSQL, Map.class), SqlCommandType.SELECT);
		List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		ResultMap.Builder inlineResultMapBuilder =
				new ResultMap.Builder(session.getConfiguration(), null,
						ConcurrentHashMap.class, reusltMappings);
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
		return statementBuilder.build();
	}
	
	/**
	 * 根据系统对象的代码进行查询，此查询适用于View,Query,JavaBean,ESIndex
	 *
	 * @return 返回系统对象的查询数据
	 * @throws Exception 查询失败
	 */
	public List<T> querySystemViewByCodeName()
			throws Exception {
		// Gets a session from the "GAIA.biz" pool provider and queries the builder's object; the
		// finally block closes the session whether the query succeeds or throws.
		ISqlSessionProvider provider = null;
		try {
			provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz");
			SqlSession session = provider.getSqlSession();
			return querySystemViewByCodeName(session, builder.getSysObjects());
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (null != provider) {
				provider.closeSqlSession();
			}
		}
	}
	
	/**
	 * 根据系统对象的代码进行查询，此查询适用于View,Query,JavaBean,ESIndex
	 *
	 * @param session   数据库访问会话对象
	 * @param soe       系统对象定义对象
	 * @return 返回查询结果
	 * @throws Exception 查询失败
	 */
	public List<T> querySystemViewByCodeName(SqlSession session,
                                             SysObjectsEntity soe)
			throws Exception {
		// buildSQLWhere adds keys and rewrites like values in the map it gets, so a copy keeps the
		// builder's own parameters unchanged; with no builder parameters, null is passed and only
		// optional conditions can be met.
		Map<String, Object> cloneParameters = null;
		if (null != builder.getParameters()) {
			cloneParameters = new HashMap();
			cloneParameters.putAll(builder.getParameters());
		}
		return querySystemViewByCodeName(session, soe, cloneParameters);
	}
	
	/**
	 * 根据系统对象的代码进行查询
	 *
	 * @param session   数据库访问会话对象
	 * @param queryParams 查询参数
	 * @return 返回查询结果
	 * @throws Exception 查询失败
	 */
	public Object querySystemViewByCodeName(SqlSession session,
                                            Map queryParams)
			throws Exception {
		// Passes the caller's map straight through, so the caller sees any keys or values that
		// buildSQLWhere adds.
		return querySystemViewByCodeName(session, builder.getSysObjects(), queryParams);
	}
	
	/**
	 * 根据系统对象的代码进行查询，此查询适用于View,Query,JavaBean,ESIndex
	 *
	 * @param session   数据库访问会话对象
	 * @param soe       系统对象定义对象
	 * @param queryParams 查询参数
	 * @return 返回查询结果
	 * @throws Exception 查询失败
	 */
	public List<T> querySystemViewByCodeName(SqlSession session,
                                             SysObjectsEntity soe,
                                             Map<String, Object> queryParams)
			throws Exception {
		// Each branch below is chosen by the object type, matched without case; esindex, javabean
		// and mongodb objects never touch the SQL builders.
		if (null == soe) {
			throw new Exception("系统对象不存在");
		}
		String queryCategory = builder.getQueryCategory();
		if ("esindex".equalsIgnoreCase(soe.getObjectType())) {
			ESSearchExecutor<T> executor = new ESSearchExecutor<T>();
			return executor.queryESIndex(soe, mapClazz, builder);
		} else
		if ("javabean".equalsIgnoreCase(soe.getObjectType())) {
			return (List<T>) JavaBeanHelper.query(soe, builder);
		} else
		if ("mongodb".equalsIgnoreCase(soe.getObjectType())) {
			// The connection string comes from the "soe.mongodb.connectionString" configuration
			// variable and defaults to empty.
			String mongodbConnectionString = session.getConfiguration().
					getVariables().getProperty("soe.mongodb.connectionString", "");
			return MongoDBHelper.query(mongodbConnectionString, soe, builder, mapClazz);
		}else {
			// The vendor defaults to sqlserver when "gaia.driver" is not set.
			String dbVendor = session.getConfiguration().getVariables().
					getProperty("gaia.driver", "sqlserver");
			MappedStatement statement = null;
			MappedStatement counterStatement = null;
			
			if ("query".equalsIgnoreCase(soe.getObjectType())) {
				// The count statement is built before the main statement and before
				// RowCountHandler below, so the count field it appends to the builder is in the
				// summary fields that handler receives.
				if (builder.isPaginationEnabled()) {
					counterStatement = buildCountQuerySQL(session, soe, builder.getProvider(),
							builder.getWhereProvider(), queryParams, queryCategory);
				}
				statement = buildQuerySQL(dbVendor, session, soe, builder.getProvider(),
						builder.getWhereProvider(), queryParams, queryCategory,
						builder.getRowBounds());
			} else if ("view".equalsIgnoreCase(soe.getObjectType())) {
				if (builder.isPaginationEnabled()) {
					counterStatement = buildCountDynamicSQL(session, soe, builder.getProvider(),
							builder.getWhereProvider(), queryParams, queryCategory);
				}
				statement = buildDynamicSQL(dbVendor, session, soe, builder.getProvider(),
						builder.getWhereProvider(), queryParams, queryCategory,
						builder.getRowBounds());
			} else {
				throw new Exception("不受支持的系统对象类型：" + soe.getObjectType());
			}
			Connection connection = session.getConnection();
			TransactionFactory transactionFactory = session.getConfiguration().getEnvironment().getTransactionFactory();
			Transaction tx = transactionFactory.newTransaction(connection, false);
			if (logger.isDebugEnabled()) {
				// Prints the SQL as bound with the current parameter map, after buildSQLWhere has
				// added its expanded keys.
				logger.debug(statement.getSqlSource().getBoundSql(queryParams).getSql());
				logger.debug(queryParams);
			}
			RowCountHandler counterHandler = new RowCountHandler(builder.getSummaryFields());
			// The count runs only when there are row bounds and a count statement, and the summed
			// count is stored on the row bounds for callers to read the total.
			if (null != builder.getRowBounds() && null != counterStatement) {
				Executor counterExecutor = session.getConfiguration().newExecutor(tx, ExecutorType.SIMPLE);
				counterExecutor.query(counterStatement, queryParams,
						new RowBounds(), counterHandler);
				builder.getRowBounds().setRowCount(counterHandler.getRowCount());
			}
			Executor executor = session.getConfiguration().newExecutor(tx, ExecutorType.SIMPLE);
			SysObjectQueryResultHandler<T> resultHandler =
					new SysObjectQueryResultHandler<T>(soe, true, builder.getProvider(),
							builder.getParameters());
			resultHandler.setProcessAfterBuilt(
					soe.hasAfterBuiltProp());
			resultHandler.setDictionaryManager(builder.getDictionaryManager());
			resultHandler.setSession(session);
			// Rows stream into the result handler, which builds the list returned below.
			executor.query(statement, queryParams, new RowBounds(), resultHandler);
			return resultHandler.getList();
		}
	}
	
	/**
	 * 更新系统对象
	 * ${dirty}=0,新增记录
	 * ${dirty}=2,修改记录
	 * ${dirty}=9,删除记录
	 *
	 * @param session   数据库访问连接对象
	 * @param soe       系统对象定义对象
	 * @param dataRowData sql语句的数据列表
	 * @throws Exception 数据修改失败
	 */
	public void updateSysObject(SqlSession session,
                                SysObjectsEntity soe,
                                List<Map> dataRowData)
			throws Exception {
		// All rows run on the session's connection in one transaction: it commits after the last
		// row, and any failure rolls back and rethrows.
		Transaction tx = null;
		Connection connection = null;
		try {
			connection = session.getConnection();
			TransactionFactory transactionFactory = session.getConfiguration().getEnvironment().getTransactionFactory();
			tx = transactionFactory.newTransaction(connection, false);
			try {
				//执行器关闭时不关闭会话的连接，由tx提交或回滚
				Executor executor = session.getConfiguration().newExecutor(new ManagedTransaction(connection, false), ExecutorType.SIMPLE);
				for (Map map : dataRowData) {
					int dirty = GAIAEntity.DIRTY_NEW;
					if (map.containsKey("dirty")) {
						// The flag is parsed through Double and rounded, so 2, "2" and "2.0" all
						// mean 2; a row with no dirty key is treated as new.
						dirty = (int) Math.round(Double.valueOf(map.get("dirty").toString()));
					}
					boolean isNewRecord = GAIAEntity.DIRTY_NEW == dirty;
					boolean isRemoveRecord = GAIAEntity.DIRTY_DELETED == dirty;
					boolean isUpdateRecord = GAIAEntity.DIRTY_MODIFIED == dirty;
					MappedStatement statement = null;
					// Each row rebuilds its statement from the object definition; the dirty value
					// selects INSERT, UPDATE or DELETE.
					if (isNewRecord) {
						statement = buildInsertSQL(session, soe);
					} else if (isUpdateRecord) {
						statement = buildUpdateSQL(session, soe);
					} else if (isRemoveRecord) {
						statement = buildDeleteSQL(session, soe);
					}
					if (logger.isDebugEnabled()) {
						logger.debug(statement.getSqlSource().getBoundSql(map).getSql());
						logger.debug(map);
					}
					executor.update(statement, map);
				}
				// The executor is closed without rollback before the commit, so its statements run
				// inside the transaction that commits next.
				executor.close(false);
				tx.commit();
			} catch (Exception e) {
				tx.rollback();
				throw e;
			}
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}
	}
}
