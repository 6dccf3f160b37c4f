/*
 * Builds MyBatis MappedStatements at run time from SQL text. An INSERT is assembled from a list of
 * columns, and a SELECT is taken from SQL passed in as is. Both parse their text with
 * SqlSourceBuilder against Map as the parameter type, so #{name} placeholders are read as map
 * keys. Both attach one inline result map of Integer holding a single int mapping on id. Each
 * statement is built with a null id and uses the session only for its Configuration.
 */
package com.jalrelia.gaia.biz.sos;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.SqlSession;

public class SystemDymanicSQLGenerator {

	public MappedStatement buildInsertSQL(SqlSession session,String tableName,List<DymanicSQLColumn> fieldValueMapping)
			throws SQLException {
		StringBuffer sbFields = new StringBuffer();
		StringBuffer sbVariables = new StringBuffer();
		
		// Constant columns are copied into VALUES verbatim and the others become #{varName}
		// placeholders. For example, column a with var x plus constant column b with var 0 gives
		// (a,b) and VALUES(#{x},0).
		for (DymanicSQLColumn col : fieldValueMapping) {
			// A comma is added only once the buffer is non-empty, so the list has no leading or
			// trailing separator. An empty column list yields "INSERT INTO t()VALUES()".
			if (sbFields.length() > 0)
				sbFields.append(",");
			sbFields.append(col.getFieldName());
			if (sbVariables.length() > 0)
				sbVariables.append(",");

			// The separator has already been written for this column, so continue skips only the
			// placeholder wrapping.
			if(col.isConstant()){
				sbVariables.append(col.getVarName());
				continue;
			}
			sbVariables.append("#{");
			sbVariables.append(col.getVarName());
			sbVariables.append("}");

		}

		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("INSERT INTO ");
		sbSQL.append(tableName);
		sbSQL.append("(");
		sbSQL.append(sbFields);
		sbSQL.append(")");
		sbSQL.append("VALUES(");
		sbSQL.append(sbVariables);
		sbSQL.append(")");
		SqlSourceBuilder builder = new SqlSourceBuilder(session.getConfiguration());

		MappedStatement.Builder statementBuilder = new MappedStatement.Builder(
				session.getConfiguration(),
				null,
				builder.parse(sbSQL.toString(), Map.class),
				SqlCommandType.INSERT);
		final List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		
		// Both builders share this shape: an Integer result with column and property "id" read
		// through the registry's int type handler.
		ResultMap.Builder inlineResultMapBuilder = new ResultMap.Builder(session.getConfiguration(), null, Integer.class, buildIdResultMappings(session,"id"));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);
				
		return statementBuilder.build();

	}
	
	/**
	 * Builds one mapping whose column and property both use returnFieldName, converted by the type
	 * handler registered for int.
	 */
	private List<ResultMapping> buildIdResultMappings(SqlSession session,String returnFieldName) {
		List<ResultMapping> reusltMappings = new ArrayList<ResultMapping>();
        reusltMappings.add(new ResultMapping.Builder(session.getConfiguration(), returnFieldName,returnFieldName, session.getConfiguration().getTypeHandlerRegistry().getTypeHandler(int.class)).build());
        return reusltMappings;
    }
	
	public MappedStatement buildQuerySQL(SqlSession session,String sql){
		
		SqlSourceBuilder builder = new SqlSourceBuilder(session.getConfiguration());

		MappedStatement.Builder statementBuilder = new MappedStatement.Builder(
				session.getConfiguration(),
				null,
				builder.parse(sql, Map.class),
				SqlCommandType.SELECT);
		final List<ResultMap> resultMaps = new ArrayList<ResultMap>();
		
		ResultMap.Builder inlineResultMapBuilder = new ResultMap.Builder(session.getConfiguration(), null, Integer.class, buildIdResultMappings(session,"id"));
		resultMaps.add(inlineResultMapBuilder.build());
		statementBuilder.resultMaps(resultMaps);

				
		return statementBuilder.build();

	}
}
