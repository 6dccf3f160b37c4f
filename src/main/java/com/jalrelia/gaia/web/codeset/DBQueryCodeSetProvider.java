/*
 * Resolves named code sets from definitions stored in the database behind the session provider
 * registered as GAIA.biz. performRequest looks up the definition. It then either parses an inline
 * JSON array of CodeData, or rewrites the definition's SQL into an ad-hoc MyBatis select, runs it
 * on a fresh executor and maps each row to CodeData through CodeSetHandler using the definition's
 * field names. doTestExpression runs an expression through the mapped getViewBySQL statement and
 * rolls back afterwards. Each of performRequest, doTestExpression and the single-argument
 * getCodeSetDefination gets the provider's session and closes it in a finally block.
 */
package com.jalrelia.gaia.web.codeset;

import com.google.gson.reflect.TypeToken;
import com.jalrelia.gaia.biz.entities.ICodeMngr;
import com.jalrelia.gaia.biz.entities.SysCodeMngrEntity;
import com.jalrelia.gaia.dal.codeset.CodeData;
import com.jalrelia.gaia.dal.entities.ICodeData;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.util.PinyinUtility;
import com.jalrelia.util.StringUtil;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.result.DefaultResultHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.ognl.DefaultTypeConverter;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.log4j.Logger;

public class DBQueryCodeSetProvider extends AbstractCodeSetProvider {
	private Logger logger = Logger.getLogger(DBQueryCodeSetProvider.class) ;
    /**
     * Converts column values of any JDBC type to String for the CodeData fields.
     */
    private DefaultTypeConverter convertor = new DefaultTypeConverter()  ;
    /**
     * Gson type token, so inline JSON arrays deserialize to a List of CodeData rather than to
     * generic maps.
     */
    private Type   typeOfCodeDataList = new TypeToken<List<CodeData>>(){}.getType() ;
	@Override
	protected List performRequest(String codeSetName, Map queryArgs) throws Exception {
		SqlSession session = null ;
		Executor   executor = null ;
        ISqlSessionProvider provider = null ;
		try{
	        // Without this provider the request throws instead of returning null.
	        provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz")   ;  	        
	        if ( null == provider){
	        	throw new Exception(String.format("数据提供者：'%s'尚未注册", "GAIA.biz")) ;
	        }
	        session = provider.getSqlSession()  ;     
	        // 设置请求参数
	        Map<String, Object> requestArgs = new HashMap<String, Object>() ;
	        if ( queryArgs != null){
	        	requestArgs.putAll(queryArgs) ;
	        }
			SysCodeMngrEntity scme = (SysCodeMngrEntity) getCodeSetDefination(codeSetName ) ;
			// 没有代办定义
			if ( scme == null){
				logger.warn(String.format("字典'%s'不存在或未定义", codeSetName)) ;
				return null ;
			}
	        if ( queryArgs != null){
	        	// The caching settings are written into the caller's own map, so the caller can
	        	// read them after the call.
	        	queryArgs.put("cachable", scme.isCachable()) ;
	        	queryArgs.put("cachingTime", scme.getCachingTime()) ;
	        }		
	        String sqlExpression = scme.getExpression() ;
			if ( StringUtil.isNullOrEmpty(sqlExpression)){
				throw new Exception("代办定义有误：" + scme.toString()) ;
			}
	        // 处理直接定义json文本方式的字典
			if ( sqlExpression.trim().startsWith("[")){
        		return  (List<CodeData>) JSONUtil.fromJSON(sqlExpression, typeOfCodeDataList) ;
			}
            // 表达式中的${key}占位符（含'${key}'）改为#{key}，查询参数作为SQL参数传入
            if ( null != queryArgs){
	            for(Object key : queryArgs.keySet()){
	            	// Example: with key dept, both '${dept}' and ${dept} become #{dept}, so the
	            	// value is bound as a JDBC parameter instead of being pasted into the text.
	            	// The quoted form is replaced first so its quotes go away too. Placeholders
	            	// whose key is not in queryArgs stay as ${...}.
	            	sqlExpression = sqlExpression.replace("'${" + key + "}'", "#{" + key + "}").replace("${" + key + "}", "#{" + key + "}") ;
	            }        	
            }
	        MappedStatement ms = buildSQLQueryStatement(session, sqlExpression) ;
	        if ( requestArgs != null){
	        	// The definition itself is also available to the SQL as a parameter named
	        	// SysCodeMngrEntity.
	        	requestArgs.put("SysCodeMngrEntity", scme) ;
	        }
			// Takes a connection directly from the data source and wraps it in a new transaction
			// with autocommit off, separate from the pooled session.
			Connection connection = session.getConfiguration().getEnvironment().getDataSource().getConnection() ;
	        TransactionFactory transactionFactory = session.getConfiguration().getEnvironment().getTransactionFactory() ;
			Transaction tx = transactionFactory.newTransaction(connection, false ) ;	
	        if ( logger.isDebugEnabled()){
	        	// getBoundSql renders the SQL again just for this log line, which is why it runs
	        	// only when debug is enabled.
	        	logger.debug("sql = " +  ms.getSqlSource().getBoundSql(requestArgs).getSql() + "with params:" + requestArgs) ;
	        }
			CodeSetHandler codeSetHandler = new CodeSetHandler(scme);		
			// The SIMPLE executor is closed in the finally block with close(false), which means no
			// forced rollback.
			executor = session.getConfiguration().newExecutor(tx, ExecutorType.SIMPLE) ;
			// Rows are pushed to codeSetHandler rather than returned, and the default RowBounds
			// apply no offset or limit.
			executor.query(ms, requestArgs, new RowBounds(), codeSetHandler) ;
		    return  codeSetHandler.getList();			
		}
		finally{
			if ( executor!=null){
				executor.close(false) ;
			}
			if ( provider!=null){
				provider.closeSqlSession();
			}
		}
	}
    /**
     * Turns each result row into a CodeData, filling key, name, seek and sort from the columns the
     * definition names. An unnamed or absent column leaves that field unset, and the whole row is
     * kept as raw data.
     */
    class CodeSetHandler implements ResultHandler
    {
    	private SysCodeMngrEntity scme = null ;
    	private List<ICodeData> codeSet = new ArrayList<ICodeData>() ;
    	public CodeSetHandler(SysCodeMngrEntity scme){
    		this.scme = scme;
    	}
		@Override
		public void handleResult(ResultContext resultContext) {
			Map map =  (Map) resultContext.getResultObject() ;
			CodeData data = new CodeData() ;
		    // Field names are lower-cased before lookup; rows come back as CaseInsensitiveMap from
		    // buildSQLQueryStatement, so the column's case does not matter.
		    if ( !StringUtil.isNullOrEmpty(scme.getValueField()) && map.containsKey(scme.getValueField().toLowerCase())){
		    	data.setKey((String) convertor.convertValue( null, map.get(scme.getValueField().toLowerCase()),String.class)) ;
		    }
		    if ( !StringUtil.isNullOrEmpty(scme.getDisplayField())&& map.containsKey(scme.getDisplayField().toLowerCase())){
		    	data.setName((String) convertor.convertValue( null, map.get(scme.getDisplayField().toLowerCase()),String.class)) ;
		    }
		    if ( !StringUtil.isNullOrEmpty(scme.getSpellField())&& map.containsKey(scme.getSpellField().toLowerCase())){
		    	String value = (String) convertor.convertValue( null, map.get(scme.getSpellField().toLowerCase()),String.class); 
		    	// seek is not copied from the spell column; it is derived from it through
		    	// PinyinUtility.getPinYinHeadChar.
		    	data.setSeek( PinyinUtility.getPinYinHeadChar(value)) ;
		    }
		    if ( !StringUtil.isNullOrEmpty(scme.getSortField())&& map.containsKey(scme.getSortField().toLowerCase())){
		    	data.setSort((String) convertor.convertValue( null, map.get(scme.getSortField().toLowerCase()),String.class)) ;
		    }
		    data.setRawData(map) ;
			codeSet.add(data) ;
		}
		public List<ICodeData> getList(){
			return codeSet ;
		}
    }

    /**
     * Builds a one-off SELECT MappedStatement from raw SQL. #{...} placeholders are parsed against
     * a Map parameter type, and results map inline to CaseInsensitiveMap with no explicit column
     * mappings, so every column lands in the row map. The statement has a null id and is not
     * registered with the configuration.
     */
    private MappedStatement buildSQLQueryStatement(SqlSession session, String sql) 
    {
	    SqlSourceBuilder builder = new SqlSourceBuilder(session.getConfiguration()) ;
	    MappedStatement.Builder statementBuilder = new MappedStatement.Builder(session.getConfiguration(), null, builder.parse(sql, Map.class),SqlCommandType.SELECT) ;
	    List<ResultMapping> reusltMappings = new ArrayList<ResultMapping>();
	    List<ResultMap> resultMaps = new ArrayList<ResultMap>() ;
		ResultMap.Builder inlineResultMapBuilder = new ResultMap.Builder(session.getConfiguration(), null, CaseInsensitiveMap.class, reusltMappings);
		resultMaps.add(inlineResultMapBuilder.build()) ;
		statementBuilder.resultMaps(resultMaps) ;
	    return statementBuilder.build() ;
    }
	/**
	 * Passes the raw expression as the sql parameter of the mapped getViewBySQL statement, with no
	 * ${key} rewriting and no field mapping, so it returns that statement's plain rows. Inline
	 * JSON lists are parsed the same way as in performRequest.
	 */
	public List<?> doTestExpression(String expression,Map parameters) throws Exception{
		SqlSession session = null ;
        ISqlSessionProvider provider = null ;
		try{
			provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz")   ;  
	        if ( null == provider){
	        	throw new Exception(String.format("数据提供者：'%s'尚未注册", "GAIA.biz")) ;
	        }
	        session = provider.getSqlSession()  ;     			
	        // 处理直接定义json文本方式的字典
			if ( expression.trim().startsWith("[")){
				        		return  (List<CodeData>) JSONUtil.fromJSON(expression, typeOfCodeDataList) ;
			}
            Map<String, String> request = new HashMap<String, String>() ;
            request.put("sql", expression) ;
			logger.debug("testing expression:" + expression);
            DefaultResultHandler handler = new DefaultResultHandler() ;
            session.select("getViewBySQL", request, handler) ;
			return handler.getResultList() ;			
		}
		catch(Exception ex){
			throw ex ;
		}
		finally{	
			if ( provider!= null){
				// Rolls back before closing, so a test never commits; this also runs on the JSON
				// path and after errors.
				provider.rollback() ;
				provider.closeSqlSession() ;
			}
		}
	}

	/**
	 * Looks the definition up through getCodeMngrSQLByCodeName on its own session. Any failure,
	 * including a missing provider, is logged and returns null, the same result as an undefined
	 * name.
	 */
	@Override
    public ICodeMngr getCodeSetDefination(String codeSetName) {
		SqlSession session = null ;
        ISqlSessionProvider provider = null ;
		try{
	        provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz")   ;       
	        if ( null == provider){
	        	throw new Exception(String.format("数据提供者：'%s'尚未注册", "GAIA.biz")) ;
	        }
	        session = provider.getSqlSession()  ;     
  		    return (ICodeMngr) session.selectOne("getCodeMngrSQLByCodeName", codeSetName) ;	
		}
		catch(Exception e){
       		logger.error("Cann't perform code request, codeset name:"+codeSetName, e);
		}
		finally{ if ( provider != null){ provider.closeSqlSession();}}
		return null ;
	}

	@Override
	public ICodeMngr getCodeSetDefination(SqlSession session, String codeSetName) {
		try{
  		    return (ICodeMngr) session.selectOne("getCodeMngrSQLByCodeName", codeSetName) ;	
		}
		catch(Exception e){
       		logger.error("Cann't perform code request, codeset name:"+codeSetName, e);
		}
		return null ;
	}
}
