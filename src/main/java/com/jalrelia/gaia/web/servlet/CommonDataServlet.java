/*
 * Serves generic list, single-record and export REST operations for system objects named by the
 * objectCode request parameter. init loads two optional properties files, named in the Spring
 * settings, into a where-provider manager and an export-provider manager. When either manager is
 * missing, the handlers query without a configured where provider and export through the default
 * provider. doRESTList assembles a SystemObjectService from pagination, an optional client where
 * clause filtered by parameterizeWhere, custom sorting and summary fields. It returns rows plus
 * optional pagination, schema and summary JSON. doRESTGet fetches one row by id, and doRESTExport
 * either exports synchronously under a row limit or queues an asynchronous export job.
 */
package com.jalrelia.gaia.web.servlet;

import com.google.gson.reflect.TypeToken;
import com.jalrelia.gaia.biz.entities.SysExportJobsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.CommonDataWhereProviderManager;
import com.jalrelia.gaia.biz.services.IWhereProvider;
import com.jalrelia.gaia.biz.services.SysExportJobsService;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.biz.sos.SummaryField;
import com.jalrelia.gaia.biz.sos.SummaryFieldSetting;
import com.jalrelia.gaia.biz.sos.SystemObjectService;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.export.ExportProviderManager;
import com.jalrelia.gaia.web.export.IExportProvider;
import com.jalrelia.gaia.web.jobs.AsyncExportJob;
import com.jalrelia.gaia.web.sos.SysObjectsConverter;
import com.jalrelia.gaia.web.spring.SpringApplicationContextProvider;
import com.jalrelia.gaia.web.util.CSVExportProvider;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.Pagination;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.util.EncryptionUtility;
import com.jalrelia.util.StringUtil;
import com.jalrelia.util.jobs.JobsManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * 实现通用数据维护功能，通过API可以实现动态的数据管理。对于数据的检索可以通过CommonDataWhereProvider进行访问。
 */
public class CommonDataServlet extends RESTServlet {
	/**
	 * Fallback passed to getExportRowCount; the resulting limit is checked only for synchronous
	 * exports, because doRESTExport skips it when async is set.
	 */
	private static final int MAX_EXPORT_ROW_COUNT = 2000;
	/**
	 * Used only by doRESTGet; the list and export handlers create their own DBQueryCodeSetProvider
	 * per request.
	 */
	private ICodeSetProvider codesetProvider = new DBQueryCodeSetProvider();
	/**
	 * Stays null when where.provider.setting is unset or its file cannot be read, and the handlers
	 * then query without a configured where provider.
	 */
	private CommonDataWhereProviderManager whereProviderManager;
	/**
	 * Null when export.provider.setting is unset or unreadable, in which case every export uses
	 * defaultExportProvider.
	 */
	private ExportProviderManager exportProviderManager;
	/**
	 * Built during construction through an overridable factory, so a subclass override runs before
	 * that subclass's own field initialisers.
	 */
	private final IExportProvider defaultExportProvider = createDefaultExportProvider();

	/**
	 * Both settings are optional, but once a path is configured the file must exist or init
	 * throws; read errors after that point are only logged and leave the manager null.
	 */
	@Override
	public void init(ServletContext context) throws Exception {
		super.init(context);
		// init common data where provider setting
		String whereProviderSettingFile = SpringApplicationContextProvider.getSetting().getProperty("where.provider.setting");
		if (!StringUtil.isNullOrEmpty(whereProviderSettingFile)) {
			// The setting is a web-application path resolved through getRealPath, then read as
			// UTF-8 properties.
			String commonDataWhereProviderLocation = context.getRealPath(whereProviderSettingFile);
			File fileProvider = new File(commonDataWhereProviderLocation);
			if (!fileProvider.exists()) {
				throw new Exception("WhereProvider配置文件丢失：" + commonDataWhereProviderLocation);
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileProvider);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

				Properties props = new Properties();
				props.load(reader);
				// Assigned only after the properties parsed, so an IOException during load leaves
				// whereProviderManager null.
				this.whereProviderManager = new CommonDataWhereProviderManager(props);

				reader.close();
			} catch (FileNotFoundException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			} finally {
				// Closes the underlying stream even when reading failed before reader.close was
				// reached.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						logger.error(e);
					}
				}
			}
		} else {
			logger.warn("CommonData.action 的 WhereProvider功能失效，要启用在setting.properties定义where.provider.setting并指向配置文件的位置");
		}
		// init export provider setting
		String exportProviderSettingFile = SpringApplicationContextProvider.getSetting().getProperty("export.provider.setting");
		// Same loading sequence as the where-provider block, producing the export manager instead.
		if (!StringUtil.isNullOrEmpty(exportProviderSettingFile)) {
			String exportProviderLocation = context.getRealPath(exportProviderSettingFile);
			File fileProvider = new File(exportProviderLocation);
			if (!fileProvider.exists()) {
				throw new Exception("ExportProvider配置文件丢失：" + exportProviderSettingFile);
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileProvider);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

				Properties props = new Properties();
				props.load(reader);
				this.exportProviderManager = new ExportProviderManager(props);

				reader.close();
			} catch (FileNotFoundException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						logger.error(e);
					}
				}
			}
		} else {
			logger.warn("CommonData.action 的 ExportProvider功能失效，要启用在setting.properties定义export.provider.setting并指向配置文件的位置");
		}
	}

	/**
	 * Looks up the Spring bean default-export-provider; any exception from the lookup falls back
	 * to a CSVExportProvider.
	 */
	protected IExportProvider createDefaultExportProvider() {
		IExportProvider provider = null;
		try {
			provider = (IExportProvider) SpringApplicationContextProvider.getApplicationContext().getBean("default-export-provider");
		} catch (Exception ex) {
			logger.warn("获取导出器失败，将使用默认CSV导出器", ex);
			provider = new CSVExportProvider();
		}
		return provider;
	}

	/**
	 * Every exception, including a missing objectCode or a rejected where clause, is caught and
	 * returned as an unsuccessful Result carrying the exception message.
	 */
	@Override
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		Result result = new Result();
		String objectCode = request.getParameter("objectCode");
		Map<String, String> customSorts = new LinkedHashMap<String, String>();
		String where = request.getParameter("where");
		boolean enableCamelField = !StringUtil.isNullOrEmpty(request.getParameter("camel"));
		try {
			if (StringUtil.isNullOrEmpty(objectCode)) {
				throw new Exception("缺少必要参数：objectCode");
			}
			if (!StringUtil.isNullOrEmpty(request.getParameter("customSort"))) {
				String customSortExpr = request.getParameter("customSort");
				logger.info("client request custom sort with:" + customSortExpr);
				customSorts = parseCustomSortExpression(customSortExpr);
			}

			RowBoundsEx rowBounds = null;
			// parsing pagination

			if (!StringUtil.isNullOrEmpty(request.getParameter("pagination"))) {
				// A JSON pagination parameter takes precedence over the paging values RequestUtil
				// reads from the request.
				Pagination pagination = (Pagination) fromJSON(request.getParameter("pagination"), new TypeToken<Pagination>() {
				}.getType());
				rowBounds = new RowBoundsEx(pagination.getIndex(), pagination.getSize());
			} else {
				rowBounds = RequestUtil.getRequestRowBounds(request);
			}
			boolean asExport = "export".equals(request.getParameter("behavior"));
			// With behavior=export and no paging given, rowBounds stays null, so the query runs
			// unpaged and no pagination block is returned.
			if (null == rowBounds) { // 未指定分页参数的情况
				if (!asExport) {
					logger.debug("未指定分页参数使用默认");
					rowBounds = new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
				} else {
					logger.debug("未指定分页参数，但是behavior=export，导出数据忽略分页参数");
				}
			}

			IWhereProvider whereProvider = null;
			Map queryArgs = RequestUtil.requestParameterToMap(request, true);

			// A broken where-provider setup for this object is logged, and the query proceeds with
			// no where provider instead of failing.
			try {
				if (whereProviderManager != null) {
					whereProvider = whereProviderManager.getWhereProvider(objectCode, queryArgs);
				}
			} catch (Exception ex) {
				logger.error("系统对象" + objectCode + ",对应的whereProvider有误", ex);
			}

			SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
			builder.setParameters(queryArgs).setRowBounds(rowBounds).setProvider(new DBQueryCodeSetProvider()).setViewName(objectCode).setDictionaryManager(dictionaryManager);

			// A client where replaces the configured provider entirely; parameterizeWhere puts its
			// string literals into queryArgs, the map already handed to the builder.
			if (!StringUtil.isNullOrEmpty(where)) {// 重载where导致无法期望的结果
				logger.warn("客户端重载了where:" + where);
				final String safeWhere = parameterizeWhere(where, builder.getSysObjects(), queryArgs);
				builder.setWhereProvider(new IWhereProvider() {
					@Override
					public String buildWhere() {
						return safeWhere;
					}
				});
			} else {
				builder.setWhereProvider(whereProvider);
			}
			SysObjectsEntity soe = builder.getSysObjects();
			// Clears every property's sortable flag, then re-enables only the named ones with
			// positions in request order; "name desc,age" gives name desc at 10 and age ASC at 20,
			// and names matching no property are ignored.
			if (!customSorts.isEmpty()) {
				List<String> sortOrder = new ArrayList<String>(customSorts.keySet());
				logger.debug("Custom sort:" + customSorts);
				for (SysObjectPropsEntity prop : soe.getProperties()) {
					if (prop.isSortable()) {
						prop.setSortable(false);
					}
					if (customSorts.containsKey(prop.getPropName())) {
						prop.setSortable(true);
						prop.setSortDirection(customSorts.get(prop.getPropName()));
						prop.setSortPosition(10 * (sortOrder.indexOf(prop.getPropName()) + 1));
					}
				}
			}
			SystemObjectService<?> service = null;
			// Row type: javabean objects map to Object, the camel parameter selects HashMap, and
			// otherwise rows are CaseInsensitiveMap.
			if ("javabean".equals(soe.getObjectType())) { // javabean封装
				service = new SystemObjectService<Object>(Object.class, builder);
			} else if (enableCamelField) { // 显式指定camel 启用
				if (logger.isDebugEnabled()) {
					logger.debug("Camel naming enabled");
				}
				service = new SystemObjectService<HashMap>(HashMap.class, builder);
			} else { // 默认不启用
				service = new SystemObjectService<CaseInsensitiveMap>(CaseInsensitiveMap.class, builder);
			}

			// Per-property summaries are built as Double fields, and object-level summary
			// expressions are appended as well; both are added to the builder after the service
			// was constructed from it.
			if (soe.hasSummaryFields()) {
				List<SummaryField<Double>> summaryFields = new ArrayList<SummaryField<Double>>();
				for (SysObjectPropsEntity prop : soe.getProperties()) {
					if (prop.isSummaryField()) {
						summaryFields.add(SummaryField.build(Double.class, prop.getPropName(), prop.getSummaryExpression(), prop.getGroupExpression()));
					}
				}
				builder.appendSummaryFields(summaryFields.toArray(new SummaryField<?>[] {}));
			}
			if (soe.getSummaryExpressions() != null) {
				for (SummaryFieldSetting summarySetting : soe.getSummaryExpressions()) {
					builder.appendSummaryFields(summarySetting.build());
				}
			}

			// Only the exact value unboxing sends the list through addTag; any other value uses
			// addParams.
			if ("unboxing".equals(request.getParameter("unboxing"))) {
				result.addTag("list", service.querySystemViewByCodeName());
			} else {
				result.addParams("list", service.querySystemViewByCodeName());
			}

			if (null != rowBounds) {
				Pagination pagination = RequestUtil.getPagination(rowBounds);
				result.addParams("pagination", toJSON(pagination));
			}

			// The schema is converted for the current session user and only when the schema
			// parameter is non-empty.
			if (!StringUtil.isNullOrEmpty(request.getParameter("schema"))) {
				SysObjectsConverter converter = new SysObjectsConverter(SessionHelper.getCurrentUser(request));
				result.addParams("schema", converter.convert(soe));
			}

			// Summary values are read back from the builder after the query; row-count fields are
			// left out and the rest go out as JSON keyed by alias name.
			if (builder.getSummaryFields().length > 0) {
				Map<String, Object> summaryFields = new HashMap<String, Object>();
				for (SummaryField<?> sf : builder.getSummaryFields()) {
					if (!sf.isRowCountField()) {
						summaryFields.put(sf.getAliasName(), sf.getValue(sf.getType()));
					}
				}
				result.addParams("summary", JSONUtil.toJSON(summaryFields));
			}
			result.setSuccess(true);
		} catch (Exception ex) {
			logger.error("通用数据维护查询出错，系统对象：" + objectCode, ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * 客户端重载的where只可由系统对象的属性名、数值、运算符及括号组成，其中的字符串常量作为SQL参数传入queryArgs
	 */
	private static String parameterizeWhere(String where, SysObjectsEntity soe, Map queryArgs) throws Exception {
		// Identifiers pass only if they match, ignoring case, one of these keywords or an
		// upper-cased property name of the object.
		Set<String> names = new HashSet<String>(Arrays.asList("AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL", "BETWEEN"));
		for (SysObjectPropsEntity prop : soe.getProperties()) {
			names.add(String.valueOf(prop.getPropName()).toUpperCase());
		}
		// Each match takes optional leading whitespace and one token: a quoted string with ''
		// escapes (group 1), an identifier (group 2), a number, or an operator or punctuation
		// mark.
		Matcher m = Pattern.compile("\\s*(?:'((?:[^']|'')*)'|([A-Za-z_]\\w*)|\\d+(?:\\.\\d+)?|<>|!=|<=|>=|[=<>(),])").matcher(where.trim());
		StringBuffer sbWhere = new StringBuffer();
		// find(end) with start equal to end forces tokens to be contiguous, so any character no
		// alternative matches, or an unknown identifier, rejects the whole where.
		for (int end = 0, n = 0; end < where.trim().length(); end = m.end()) {
			if (!m.find(end) || m.start() != end || (m.group(2) != null && !names.contains(m.group(2).toUpperCase()))) {
				throw new Exception("无效的where：" + where);
			}
			// Each literal becomes the same placeholder form doRESTGet uses, numbered from 0 in
			// order; with status and age as properties, "status = 'A''s' AND age > 3" becomes
			// "status = ${r'#{where_0}'} AND age > 3" with where_0 set to A's.
			if (m.group(1) != null) {
				queryArgs.put("where_" + n, m.group(1).replace("''", "'"));
				sbWhere.append(" ${r'#{where_").append(n++).append("}'}");
			} else {
				// Other tokens are copied with their leading whitespace, keeping the original
				// spacing.
				sbWhere.append(m.group());
			}
		}
		// Whitespace-only input skips the loop and yields an empty string.
		return sbWhere.toString();
	}

	/**
	 * Splits on commas, then on a single space; a missing direction defaults to ASC, and a
	 * repeated name keeps its first position but takes the last direction. Returns null for empty
	 * input, which doRESTList never passes.
	 */
	private Map<String, String> parseCustomSortExpression(String exprs) {
		if (StringUtil.isNullOrEmpty(exprs))
			return null;
		LinkedHashMap<String, String> customSorts = new LinkedHashMap<String, String>();
		for (String expr : exprs.split(",")) {
			String[] sortExpr = expr.split(" ");
			customSorts.put(sortExpr[0], sortExpr.length > 1 ? sortExpr[1] : "ASC");
		}
		return customSorts;
	}

	/**
	 * Fails when no id is given; otherwise the where is fixed to the id filter, with id taken from
	 * the request parameters.
	 */
	@Override
	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		Result result = new Result();
		try {
			Class<?> mapClazz = CaseInsensitiveMap.class;

			// as=entity switches the row type from CaseInsensitiveMap to Map.
			if ("entity".equalsIgnoreCase(request.getParameter("as"))) {
				mapClazz = Map.class;
			}

			SysObjectsService service = new SysObjectsService("SysObjectsBroker", mapClazz);
			if (StringUtil.isNullOrEmpty(request.getParameter("id"))) {
				throw new Exception("必须指定id参数");
			}
			List<?> listOfData = service.querySystemViewByCodeName(request.getParameter("objectCode"), RequestUtil.requestParameterToMap(request, true), codesetProvider, new IWhereProvider() {
				@Override
				public String buildWhere() {
					return "id=${r'#{id}'}";
				}
			});

			// Zero or several matching rows both yield a null entity rather than an error.
			if (listOfData.size() != 1) {
				result.addParams("entity", null);
			} else {
				result.addParams("entity", toJSON(listOfData.get(0)));
			}
			result.setSuccess(true);
		} catch (Exception ex) {
			logger.error("通用数据维护查询单个对象出错", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Runs a first paged query to learn the total row count, picks an export provider, then either
	 * queues an async job or exports every row directly.
	 */
	@Override
	protected ExportResult doRESTExport(HttpServletRequest request, HttpServletResponse response) {
		ExportResult result = new ExportResult(false, null);
		try {
			SysUsersEntity currentUser = SessionHelper.getCurrentUser(request);
			// Configured limit, defaulting to MAX_EXPORT_ROW_COUNT when no export row count is
			// set.
			long maxExportRowLimits = getSetting().getExportRowCount(MAX_EXPORT_ROW_COUNT);

			boolean async = !StringUtil.isNullOrEmpty(request.getParameter("async"));
			SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
			String viewCode = request.getParameter("objectCode");
			Map<String, String> sysObjectQuery = new HashMap<String, String>();
			sysObjectQuery.put("objectCode", viewCode);
			// The object definition is used only by the synchronous exporter.
			SysObjectsEntity soe = (SysObjectsEntity) sos.getEntityByRequest(sysObjectQuery);

			IWhereProvider whereProvider = null;
			// This map feeds only the where-provider lookup; both queries use the parameter maps
			// built later.
			Map queryArgs = RequestUtil.requestParameterToMap(request);

			try {
				if (whereProviderManager != null) {
					whereProvider = whereProviderManager.getWhereProvider(viewCode, queryArgs);
				}
			} catch (Exception ex) {
				logger.error("系统对象" + viewCode + ",对应的whereProvider有误", ex);
			}
			// The first query uses a default-size page so that rowBounds.getRowCount can be
			// checked against the limit; its rows are not exported.
			RowBoundsEx rowBounds = new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
			Map<String, Object> requestParams = RequestUtil.requestParameterToMap(request, true);
			List<?> rows = sos.querySystemViewByCodeName(viewCode, requestParams, provider, whereProvider, null, rowBounds, dictionaryManager);
			if (!async && rowBounds.getRowCount() > maxExportRowLimits) {
				throw new Exception("结果数量超出限制：" + maxExportRowLimits + "，导出失败");
			}
			IExportProvider exportProvider = null;

			// A manager with no provider for this viewCode falls back to the default provider with
			// a warning.
			if (exportProviderManager != null) {
				exportProvider = exportProviderManager.getExportProvider(viewCode);
				if (exportProvider == null) {
					logger.warn(viewCode + "：定义了导出器，但是没有实现，将使用默认CSV导出器。");
					exportProvider = defaultExportProvider;
				}
			} else {
				exportProvider = defaultExportProvider;
			}
			if (async) {
				// The job id is the MD5 of the parameter map's string form, so identical requests
				// share an id and a user still downloading that id is refused.
				String jobId = EncryptionUtility.getMD5Str(requestParams.toString().getBytes());
				// Timed-out jobs are cleared before counting, so they no longer count against a
				// new request with the same id.
				SysExportJobsService.getInstance().clearTimeoutJobs(30);
				int downloadCount = SysExportJobsService.getInstance().countDownloadingByJobId(currentUser.getIntId(), jobId);
				if (downloadCount > 0) {
					throw new Exception("下载任务尚未结束，请等待任务结果。");
				}
				String fileName = UUID.randomUUID().toString() + "." + exportProvider.getFileExtension();
				// 配置任务
				SysExportJobsEntity jobEnt = new SysExportJobsEntity();
				jobEnt.setFileName(fileName);
				jobEnt.setState(SysExportJobsEntity.State.Start.getValue());
				jobEnt.setJobId(jobId);
				jobEnt.setStartTime(new Date());
				jobEnt.setUserId(currentUser.getIntId());
				jobEnt.setExportCondition(String.format("%s, %s", viewCode, requestParams));
				jobEnt.setMailBox(request.getParameter("mailbox"));
				// The job record is stored before the job is queued, with Start state and the
				// current user.
				SysExportJobsService.getInstance().updateEntity(jobEnt);

				AsyncExportJob.Builder builder = new AsyncExportJob.Builder();
				// Only the requesting user is set as a receiver.
				builder.setExportProvider(exportProvider).setRequestParams(requestParams).setViewCode(viewCode).setWhereProvider(whereProvider).setFilename(fileName).setJobId(jobId).setJobEntity(jobEnt).setReceivers(new int[] { currentUser.getIntId() });

				JobsManagement.getInstance().addJob(builder.build());

				result = new ExportResult(true, "已经启动异步导出");
				result.setAsJson(true);
				result.addParams("fileName", fileName);
				result.addParams("jobId", jobId);
				result.addParams("asyncExport", true);

			} else {
				// The synchronous path re-runs the query with null row bounds to fetch all rows
				// for the exporter.
				rows = sos.querySystemViewByCodeName(viewCode, RequestUtil.requestParameterToMap(request, true), provider, whereProvider, null, null, dictionaryManager);
				result = exportProvider.doExport(soe, rows);
			}
		} catch (Exception ex) {
			// On failure the result built so far, or the initial unsuccessful ExportResult,
			// carries the exception message.
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
			logger.error("导出失败", ex);
		}
		return result;
	}
}
