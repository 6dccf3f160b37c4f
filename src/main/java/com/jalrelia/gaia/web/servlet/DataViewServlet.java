/*
 * Serves table-style data views: each request picks a data provider by the objectCode parameter,
 * falling back to a lazily created default, then either streams an export or renders a FreeMarker
 * template with the query result. Templates, data providers and format providers are all
 * registered from a properties file in doLoadTemplate, which runs at init and again on a GET with
 * target=reloadTemplate. The loaded template sources live in an in-memory StringTemplateLoader
 * keyed by template name. File-backed entries are also tracked in monitorTemplates so
 * recacheTemplate can re-read a file whose modification time has changed. When no template is
 * registered for an object code, generateDataListView builds one from a configured default file or
 * a classpath resource.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.dataview.DataProviderResult;
import com.jalrelia.gaia.web.dataview.DefaultDataProviderAdapter;
import com.jalrelia.gaia.web.dataview.IDataProvider;
import com.jalrelia.gaia.web.dataview.IDataProvider2;
import com.jalrelia.gaia.web.dataview.IDataProviderAuth;
import com.jalrelia.gaia.web.dataview.IDataViewExport;
import com.jalrelia.gaia.web.dataview.IServiceHandler;
import com.jalrelia.gaia.web.template.IDataFormatProvider;
import com.jalrelia.gaia.web.template.table.TableColumn;
import com.jalrelia.gaia.web.template.table.TableTemplate;
import com.jalrelia.gaia.web.util.EntityPropertyTranslator;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.gaia.web.util.XMLParserModel;
import com.jalrelia.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DataViewServlet extends HttpServlet {

	private static final String PROTOCOL_SPRING = "spring://";

	private static final String DEFAULT_DATALIST_VIEW = "default.datalist.view";

	private DictionaryManager dictionaryManager;

	/**
	 * Remembers a template file's modification time at construction so later calls can tell
	 * whether the file on disk changed.
	 */
	private class CachingFile {

		private File cachingFile;
		private long lastModified;

		/**
		 * Any difference counts, not only a newer time; a deleted file reports 0, which also
		 * differs and so asks for a reload that will then fail to open the file.
		 */
		public boolean needReload() {
			return lastModified != getFileLastModified();
		}

		public File getCachingFile() {
			return cachingFile;
		}

		public CachingFile(File cachingFile) {
			this.cachingFile = cachingFile;
			lastModified = getFileLastModified();
		}

		private long getFileLastModified() {
			// The read runs inside doPrivileged so it succeeds under a security manager even when
			// the calling code lacks file permission.
			return (Long) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return new Long(cachingFile.lastModified());
				}
			});
		}
	}

	private static Logger logger = Logger.getLogger(DataViewServlet.class);
	/**
	 * Holds every template source this servlet renders, keyed by template name; each render's
	 * Configuration reads from it, and putTemplate replaces an earlier source under the same name.
	 */
	private StringTemplateLoader templateLoader = new StringTemplateLoader();
	/**
	 * Keyed by the properties key, which is also the template name and the objectCode a request
	 * sends.
	 */
	private HashMap<String, IDataProvider> dataProviders = new HashMap<String, IDataProvider>();
	/**
	 * Only templates loaded from a file are tracked here, so sources generated by
	 * generateDataListView are never reloaded from disk.
	 */
	private HashMap<String, CachingFile> monitorTemplates = new HashMap<String, CachingFile>();

	/**
	 * Optional per-template format providers, passed to TableColumn when an IDataProvider2 result
	 * is turned into table columns.
	 */
	private HashMap<String, IDataFormatProvider> formatProviders = new HashMap<String, IDataFormatProvider>();
	private DefaultDataProviderAdapter defaultDataProvider = null;

	private Properties templateProps;
	private String templateRootPath;
	private Setting setting;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");
		try {
			boolean exportAction = "export".equals(request.getParameter("target"));
			String objectCode = request.getParameter("objectCode");

			// A null or unregistered objectCode gets the shared default adapter.
			IDataProvider dataProvider = dataProviders.containsKey(objectCode)
					? dataProviders.get(objectCode)
					: getDefaultDataProvider();
			if (dataProvider instanceof IDataProviderAuth) {
				IDataProviderAuth auth = (IDataProviderAuth) dataProvider;
				auth.auth(request);
			}

			// A service handler that reports the request as handled has written the response
			// itself, so neither export nor query runs.
			if (dataProvider instanceof IServiceHandler) {
				IServiceHandler serviceHandler = (IServiceHandler) dataProvider;
				if (serviceHandler.handleIt(request, response)) {
					return;
				}
			}

			if (exportAction) {
				doExportAction(request, response, objectCode, dataProvider);
			} else {
				doQueryAction(request, response, objectCode, dataProvider);
			}

		} catch (Exception ex) {
			logger.error("数据视图执行GET失败", ex);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}

	private void doQueryAction(HttpServletRequest request,
			HttpServletResponse response, String objectCode,
			IDataProvider dataProvider) throws Exception, IOException {
		boolean isPostBack = RequestUtil.isPostBack(request);
		if (logger.isDebugEnabled()) {
			if (isPostBack) {
				logger.debug("isPostBack is true");
			} else {
				logger.debug("isPostBack is false, query will be no effective");
			}
		}

		// The content type must be set before renderTemplate calls getWriter, since the writer's
		// encoding is fixed from the response settings at that point.
		if (dataProvider instanceof IServiceHandler) {
			IServiceHandler serviceHandler = (IServiceHandler) dataProvider;
			response.setContentType(serviceHandler.getContentType());
		} else {
			response.setContentType("text/html");

		}

		if (dataProvider instanceof IDataProviderAuth) {
			IDataProviderAuth auth = (IDataProviderAuth) dataProvider;
			auth.auth(request);
		}

		SysObjectsEntity soe = null;
		// A lookup failure is only logged: a template registered in the properties file can still
		// render with soe left null.
		try {
			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
			soe = service.getObjectByCode(objectCode);
			if (soe == null) {
				throw new NullPointerException();
			}
		} catch (Exception ex) {
			logger.warn("系统对象不存在或已被删除：" + objectCode);

			if (logger.isDebugEnabled()) {
				logger.debug("系统对象不存在或已被删除：" + objectCode, ex);
			}
		}
		// The default view is generated only when no template is registered under this code, and
		// that needs the system object to describe the columns.
		if (templateLoader.findTemplateSource(objectCode) == null) {
			logger.debug("template:" + objectCode + " not defined in template.properties file, will use default system");
			if (soe == null) {
				throw new Exception("系统对象不存在或已被删除：" + objectCode);
			}
			generateDataListView(soe);
		}

		renderTemplate(response.getWriter(), objectCode, soe, isPostBack,
				dataProvider, request);
	}

	private void doExportAction(HttpServletRequest request,
			HttpServletResponse response, String objectCode,
			IDataProvider dataProvider) throws IOException, Exception {

		// JSON is the preset type, kept when the export result names no MIME type.
		response.setContentType("application/json");

		ServletOutputStream os = response.getOutputStream();
		if (dataProvider instanceof IDataViewExport) {
			IDataViewExport exportProvider = (IDataViewExport) dataProvider;
			ExportResult exportResult = null;
			try {
				// A result that reports failure is turned into an exception, so the caller answers
				// with a 500 carrying its message.
				exportResult = exportProvider.export(objectCode, request);
				if (!exportResult.isSuccess()) {// 导出失败
					throw new Exception(exportResult.getMessage());
				}

				if (!StringUtil.isNullOrEmpty(exportResult.getMime())) {
					response.setContentType(exportResult.getMime());
				} else {
					response.setContentType("application/json");
				}

				if (!StringUtil.isNullOrEmpty(exportResult.getFileName())) {
					// The file name is URL-encoded as UTF-8 so non-ASCII names survive the header;
					// for example a space becomes a plus sign.
					response.addHeader(
							"Content-Disposition",
							"attachment; filename="
									+ URLEncoder.encode(
											exportResult.getFileName(),
											"UTF-8"));
				}
				if (!StringUtil.isNullOrEmpty(exportResult.getFileType())) {
					response.addHeader("file-type", exportResult.getFileType());
				}

				os.write(exportResult.getStream().toByteArray());
				os.flush();
			} finally {
				if (exportResult != null) {
					exportResult.closeStream();
				}
			}
		} else {
			throw new Exception("DataProvider:" + objectCode + " with "
					+ dataProvider + " don't support export action.");
		}
	}

	/**
	 * Synchronized so concurrent first requests share one adapter instead of each creating its
	 * own.
	 */
	private synchronized IDataProvider getDefaultDataProvider() {
		if (this.defaultDataProvider == null) {
			this.defaultDataProvider = new DefaultDataProviderAdapter();
		}
		return this.defaultDataProvider;
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if ("reloadTemplate".equals(request.getParameter("target"))) {
			doLoadTemplate();
			response.getWriter().append("OK");
		} else {
			doPost(request, response);
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// ServletContext.getServlet在Servlet 3中总是返回null，ConsoleServlet由此属性取得本servlet
		getServletContext().setAttribute(getServletName(), this);

		dictionaryManager = WebApplicationContextUtils
				.getRequiredWebApplicationContext(getServletContext()).getBean(
						DictionaryManager.class);
		try {
			doLoadTemplate();
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	// 加载模板
	private void doLoadTemplate() throws IOException {
		// Setting must already be stored under app.setting in the servlet context before init
		// runs; the template root and config file paths are both resolved from it.
		this.setting = (Setting) getServletContext().getAttribute(
				"app.setting");
		this.templateRootPath = getServletContext().getRealPath(
				setting.getDataViewTemplatePath());
		String configFile = getServletContext().getRealPath(
				setting.getDataViewTemplateConfigFile());

		templateProps = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			templateProps.load(fis);
			Enumeration<?> enumeration = templateProps.propertyNames();
			while (enumeration.hasMoreElements()) {
				// Each entry is handled in its own try block, so one bad entry is logged and the
				// remaining entries still load.
				String key = (String) enumeration.nextElement();
				try {
					String value = templateProps.getProperty(key);
					// 组装模板配置，三种情况
					// 一、template.properties文件中，key=templateName,providerClass
					// 二、template.properties文件中，key=templateName
					// 三、template.properties文件中，key=templateName,dataProviderClass,formatProviderClass
					String[] values = value.split(",");
					String templateFile = String.format("%s/%s",
							templateRootPath,
							values.length > 1 ? values[0] : value);
					String providerClass = values.length > 1 ? values[1] : null;
					String formatProviderClass = values.length > 2 ? values[2]
							: null;

					if (!StringUtil.isNullOrEmpty(providerClass)) {
						try {
							logger.debug("ready to create:" + providerClass);
							if (providerClass.startsWith(PROTOCOL_SPRING)) {// 是
																			// SPRING
																			// 实例
								String springBean = providerClass
										.substring(PROTOCOL_SPRING.length());
								if (logger.isDebugEnabled()) {
									logger.debug("reference instance from spring pool with bean:"
											+ springBean);
								}
								IDataProvider provider = (IDataProvider) WebApplicationContextUtils
										.getWebApplicationContext(
												getServletContext()).getBean(
												springBean);
								// put replaces any provider registered under the same key by an
								// earlier load, so a reload swaps in new instances.
								dataProviders.put(key, provider);
								logger.debug(provider + " was created from spring.");
							} else {
								IDataProvider provider = (IDataProvider) Class
										.forName(providerClass).newInstance();
								dataProviders.put(key, provider);
								logger.debug(provider + " was created.");
							}
						} catch (Exception ex) {
							logger.warn(
									String.format(
											"%s's data provider is illegal.",
											key), ex);
						}
					}

					if (!StringUtil.isNullOrEmpty(formatProviderClass)) {
						try {
							if (formatProviderClass.startsWith(PROTOCOL_SPRING)) {
								// 是 SPRING 实例
								String springBean = formatProviderClass
										.substring(PROTOCOL_SPRING.length());
								if (logger.isDebugEnabled()) {
									logger.debug("reference instance from spring pool with bean:"
											+ springBean);
								}
								IDataFormatProvider provider = (IDataFormatProvider) WebApplicationContextUtils
										.getWebApplicationContext(
												getServletContext()).getBean(
												springBean);
								formatProviders.put(key, provider);
							} else {
								IDataFormatProvider provider = (IDataFormatProvider) Class
										.forName(formatProviderClass).newInstance();
								formatProviders.put(key, provider);
							}
						} catch (Exception ex) {
							logger.warn(
									String.format(
											"%s's data provider is illegal.",
											key), ex);
						}
					}

					logger.debug(templateFile);

					File file = new File(templateFile);

					// A missing template file leaves this key without a template, so a request for
					// it takes the generated default view path.
					if (file.exists()) {
						InputStream inputStream = null;
						try {
							inputStream = new FileInputStream(file);
							templateLoader.putTemplate(key,
									IOUtils.toString(inputStream, "UTF-8"));
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}

						// The modification time is captured after the read, so a change made
						// during loading is only picked up as a reload if the time moves again.
						monitorTemplates.put(key, new CachingFile(file));
					} else {
						logger.warn("template configuration error, template: "
								+ key + " doesn't exists.");
					}
				} catch (Exception ex) {
					logger.error("加载" + key + "时出错", ex);
				}
			}

		} catch (FileNotFoundException e) {
			logger.error("加载模板失败，模板配置文件不存在", e);
		} catch (IOException e) {
			logger.error("加载模板失败，IO异常", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error("加载模板失败", e);
				}
			}
		}
	}

	private static final String DEFAULT_TEMPLATE = "com/jalrelia/gaia/web/template/table-with-pagination.html";

	/**
	 * Both branches register the source under the object's code, so later requests for the same
	 * code find it in templateLoader and skip generation.
	 */
	private void generateDataListView(SysObjectsEntity soe) throws Exception {
		String defaultTemplate = templateProps
				.getProperty(DataViewServlet.DEFAULT_DATALIST_VIEW);
		// With no default.datalist.view entry, the bundled table-with-pagination resource on the
		// classpath is used instead of a file under the template root.
		if (StringUtil.isNullOrEmpty(defaultTemplate)) {
			logger.info("default.datalist.view is empty (no define), it's will use class resource as default datalist view as template");
			InputStream inputStream = null;

			try {
				defaultTemplate = soe.getObjectCode();
				inputStream = getClass().getResourceAsStream(
						"/" + DEFAULT_TEMPLATE);
				templateLoader.putTemplate(defaultTemplate,
						IOUtils.toString(inputStream, "UTF-8"));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}

		} else {
			String templateFilePath = templateRootPath.concat(File.separator)
					.concat(defaultTemplate);

			File templateFile = new File(templateFilePath);

			FileInputStream inputStream = null;
			try {
				defaultTemplate = soe.getObjectCode();
				inputStream = new FileInputStream(templateFile);
				templateLoader.putTemplate(defaultTemplate,
						IOUtils.toString(inputStream, "UTF-8"));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}
	}

	private void renderTemplate(Writer out, String templateName,
			SysObjectsEntity soe, boolean isPostBack,
			IDataProvider dataProvider, HttpServletRequest request)
			throws Exception {
		Map queryArgs = RequestUtil.requestParameterToMap(request, true);
		// A fresh Configuration is built for every render, so FreeMarker's own cache never holds a
		// source across requests and each render reads whatever templateLoader holds at that
		// moment.
		Configuration configuration = new Configuration();
		configuration.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
		configuration.setDateFormat("yyyy-MM-dd");
		configuration.setTimeFormat("HH:mm:ss");
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		configuration.setTemplateLoader(templateLoader);
		configuration.setDefaultEncoding("UTF-8");

		// The file is re-read before getTemplate so an edited template takes effect on this same
		// request.
		recacheTemplate(templateName);

		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("webroot", getServletContext().getContextPath());
		variables.put("dictionaryManager", dictionaryManager);
		variables.put("queryArgs", queryArgs);
		variables.put("translator", new EntityPropertyTranslator(
				dictionaryManager));
		variables.put("xmlParser", new XMLParserModel());
		variables.put("dataProvider", dataProvider);
		variables.put("resourceroot", setting.getStaticPath());
		variables.put("language", "zh-CN");
		variables.put("title", (soe != null ? soe.getObjectName() : null));
		variables.put("soe", soe);

		Template template = configuration.getTemplate(templateName);
		// On a first visit (not a postback) the template gets no data, table, summaries or tag
		// variables and must render without them.
		if (isPostBack) {
			// IDataProvider2 results are wrapped in a TableTemplate built from the system object's
			// properties, so this path needs a non-null soe.
			if (dataProvider instanceof IDataProvider2) {
				IDataProvider2 dp2 = (IDataProvider2) dataProvider;
				DataProviderResult result = dp2.queryData2(templateName,
						request);

				TableTemplate table = new TableTemplate();
				IDataFormatProvider formatProvider = null;
				if (formatProviders.containsKey(templateName)) {
					formatProvider = formatProviders.get(templateName);
				}
				table.setColumns(TableColumn.convertSysObjectPropsToColumns(
						soe, formatProvider, false));
				table.setTitle(soe.getObjectName());
				table.setSubTitle(soe.getObjectDesc());
				table.setPagination(RequestUtil.getPagination(result
						.getRowBounds()));
				table.setRows(result.getRows());
				// Export is offered whenever the request carries any non-empty exportEnabled
				// value.
				table.setExportEnable(!StringUtil.isNullOrEmpty(request
						.getParameter("exportEnabled")));

				// A companion template named, for example, orders.rowTemplate is used for rows
				// only if the properties file registered one under that key.
				String rowTemplate = templateName + ".rowTemplate";
				if (templateLoader.findTemplateSource(rowTemplate) != null) {
					recacheTemplate(rowTemplate);
					table.setRowTemplate(templateName + ".rowTemplate");
				}

				variables.put("table", table);
				variables.put("data", result.getRows());
				variables.put("summaries", result.getSummaries());
				variables.put("tag", result.getTag());
			} else {
				variables.put("data", dataProvider.queryData(templateName,
						request));
			}
		}
		template.process(variables, out);
	}

	private void recacheTemplate(String templateName)
			throws FileNotFoundException, IOException {
		// Templates without a tracked file, such as generated default views, are left untouched.
		if (monitorTemplates.containsKey(templateName)) {
			CachingFile cachingFile = monitorTemplates.get(templateName);
			if (cachingFile.needReload()) {
				logger.warn("template:" + templateName
						+ " need reload by last modified date.");
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(
							cachingFile.getCachingFile());
					templateLoader.putTemplate(templateName,
							IOUtils.toString(inputStream, "UTF-8"));

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
		}
	}

}
