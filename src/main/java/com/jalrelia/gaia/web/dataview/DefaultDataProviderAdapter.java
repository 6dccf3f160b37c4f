/*
 * Runs system-object queries through SystemObjectServiceBuilder and SystemObjectService. queryData
 * records the object code and hands off to queryData2, which takes parameters from getQueryParams,
 * applies the request's row bounds or a default first page, adds summary fields from the object's
 * properties and summary expressions, and returns rows plus summary values. export sets no row
 * bounds or summaries and writes columns and rows as one UTF-8 JSON text. Subclasses change the
 * query input by overriding getQueryParams.
 */
package com.jalrelia.gaia.web.dataview;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.helper.SysObjectsHelper;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.biz.sos.SummaryField;
import com.jalrelia.gaia.biz.sos.SummaryFieldSetting;
import com.jalrelia.gaia.biz.sos.SystemObjectService;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.servlet.ExportResult;
import com.jalrelia.gaia.web.template.table.TableColumn;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 默认的数据提供器：按系统对象查询数据，导出时输出包含列与行的json数据
 */
public class DefaultDataProviderAdapter implements IDataProvider, IDataProvider2, IDataViewExport {

	/**
	 * Set only by queryData; queryData2 and export leave it as is, so it holds the code last
	 * passed through queryData.
	 */
	private String objectCode;
	
	public String getObjectCode() {
		return objectCode;
	}
	
	@Override
	public Object queryData(String objectCode, HttpServletRequest request) throws Exception {
		this.objectCode = objectCode;
		return queryData2(objectCode, request);
	}
	
	public SysObjectsEntity getSysObjectByCode(String objectCode) throws Exception { 
		SysObjectsService service = new SysObjectsService("SysObjectsBroker");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("objectCode", objectCode);
		return (SysObjectsEntity)service.getEntityByRequest(params);
	}
	
	/**
	 * 获取查询参数，如果需要改变，可重载此方法
	 * @param isExportMethod 指明查询前，执行的是否为数据导出，因为在导出时，重写此方法，则可能会因为需要分页、排序而disable掉相关参数
	 */
	protected Map<String, Object> getQueryParams(boolean isExportMethod, HttpServletRequest request) {
		// The default ignores isExportMethod, so queries and exports receive the same parameter
		// map.
		return RequestUtil.requestParameterToMap(request, true);
	}
	
	@Override
	public DataProviderResult queryData2(String objectCode, HttpServletRequest request) throws Exception {
		
		try {
			
			Map<String, Object> params = this.getQueryParams(false, request);
			
			// getRequiredWebApplicationContext throws if the servlet context holds no Spring web
			// context.
			DictionaryManager dictionaryManager = WebApplicationContextUtils.getRequiredWebApplicationContext(
					request.getServletContext()).getBean(DictionaryManager.class);
			DataProviderResult result = new DataProviderResult();
			RowBoundsEx rowBounds =  RequestUtil.getRequestRowBounds(request);
			// With no paging information in the request, the query falls back to offset 0 and
			// DEFAULT_PAGE_SIZE rows.
			if (rowBounds == null) {
				rowBounds = new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
			}

			SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
			builder.setParameters(params)
				.setRowBounds(rowBounds)
				.setProvider(new DBQueryCodeSetProvider())
				.setViewName(objectCode)
				.setDictionaryManager(dictionaryManager);
			//获得当前实体的信息
			SysObjectsEntity soe = builder.getSysObjects();
			// Each property flagged as a summary field becomes a Double summary built from its
			// name, summary expression and group expression; other properties are skipped.
			if (soe.hasSummaryFields()) {
				//因为系统对象中设置了自动配置字段，所以需要使用到动态统计字段，这里进行了分析
				List<SummaryField<Double>> summaryFields = new ArrayList<SummaryField<Double>>();
				for(SysObjectPropsEntity prop : soe.getProperties()) {
					if (!prop.isSummaryField()) continue;
					summaryFields.add(
							SummaryField.build(Double.class,
									prop.getPropName(),
									prop.getSummaryExpression(),
									prop.getGroupExpression()));
				}
				builder.appendSummaryFields(summaryFields.toArray(new SummaryField[]{}));
			}
			//追加系统对象中定义的统计表达式
			if (soe.getSummaryExpressions() != null) {
				for (SummaryFieldSetting summarySetting : soe.getSummaryExpressions()) {
					builder.appendSummaryFields(new SummaryField[] { summarySetting.build() });
				}
			}

			SystemObjectService<CaseInsensitiveMap> sos = new SystemObjectService<CaseInsensitiveMap>(CaseInsensitiveMap.class, builder);
			result.setRows(sos.querySystemViewByCodeName());
			result.setRowBounds(rowBounds);

			// Summary values are read only after the query has run; row-count fields are left out,
			// and every other field's value is stored under its alias.
			if (builder.getSummaryFields().length > 0) {
				for (SummaryField<?> sf : builder.getSummaryFields()) {
					if (!sf.isRowCountField()) {
						result.addSummary(sf.getAliasName(), sf.getValue(sf.getType()));
					}
				}
			}

			return result;
			
		} catch(Exception ex) {
			throw ex;
		}
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExportResult export(String objectCode, HttpServletRequest request) throws Exception {
		Map<String, Object> params = this.getQueryParams(true, request);
		
		DictionaryManager dictionaryManager = WebApplicationContextUtils.getRequiredWebApplicationContext(
				request.getServletContext()).getBean(DictionaryManager.class);
		
		ExportResult result = new ExportResult(true, null);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
		// Unlike queryData2, no row bounds are set on this builder.
		builder.setViewName(objectCode)
			.setDictionaryManager(dictionaryManager)
			.setParameters(params);
		SystemObjectService<CaseInsensitiveMap> sos = new SystemObjectService<CaseInsensitiveMap>(CaseInsensitiveMap.class, builder);
		SysObjectsEntity soe = SysObjectsHelper.getSysObject(objectCode);
		
		// Produces a single object of the form {"columns":[...],"rows":[...]}, with the columns
		// built from the object's properties by TableColumn.
		Writer writer = new OutputStreamWriter(outputStream, "UTF-8");
		writer.append("{");
		writer.append("\"columns\":");
		writer.append(JSONUtil.toJSON(TableColumn.convertSysObjectPropsToColumns(soe)));
		writer.append(",");
		writer.append("\"rows\":");
		writer.append(JSONUtil.toJSON(sos.querySystemViewByCodeName()));
		writer.append("}");
		// Closing the writer flushes its buffered characters into the byte stream before that
		// stream is handed to the result.
		writer.close();
		result.setStream(outputStream);

        return result;
	}
	
}
