/*
 * Serves generic REST maintenance of registered entity types: each request names a type in the en
 * parameter, which is looked up case-insensitively in a registry built once by init, and the
 * registry entry creates the service that lists, fetches, updates or removes records. The registry
 * starts with seven built-in mappings and is then extended from WEB-INF/common-servlet-config.xml
 * and any files it includes. Listing with as=table and CSV export bypass the registry and query a
 * system view by objectCode through SysObjectsService. Handlers catch failures and report them
 * through a Result carrying a success flag, a message and JSON parameters.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysCodeDataEntity;
import com.jalrelia.gaia.biz.entities.SysCodeMngrEntity;
import com.jalrelia.gaia.biz.entities.SysCrashReportEntity;
import com.jalrelia.gaia.biz.entities.SysFeaturesEntity;
import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.entities.SysRolesEntity;
import com.jalrelia.gaia.biz.entities.SysSystemsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.GAIACommonService;
import com.jalrelia.gaia.biz.services.SysCodeMngrService;
import com.jalrelia.gaia.biz.services.SysFeaturesService;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.biz.services.SysSystemsService;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.services.AbstractCommonService;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.util.EntityInfo;
import com.jalrelia.gaia.web.util.Pagination;
import com.jalrelia.gaia.web.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 提供类似于通用的实体维护控制器，利用反射
 * 实现
 *
 */
public class CommonEntityServlet extends RESTServlet {

	/**
	 * Maps an entity name, matched regardless of case, to its EntityInfo; it is filled only during
	 * init and read afterwards through getEntityInfo.
	 */
	private CaseInsensitiveMap entityInfoMapper;

	@Override
	public void init(ServletContext context) throws Exception {
		super.init(context);

		// Built-in entries go in first, so a config file mapping with the same name is logged as a
		// duplicate and skipped rather than replacing them.
		entityInfoMapper = new CaseInsensitiveMap();
		entityInfoMapper.put("SysCodeDataEntity", new EntityInfo(
				"SysCodeDataBroker", SysCodeDataEntity.class,
				GAIACommonService.class));
		entityInfoMapper.put("SysObjectsEntity", new EntityInfo(
				"SysObjectsBroker", SysObjectsEntity.class,
				SysObjectsService.class));
		entityInfoMapper.put("SysCodeMngrEntity", new EntityInfo(
				"SysCodeMngrBroker", SysCodeMngrEntity.class,
				SysCodeMngrService.class));
		entityInfoMapper.put("SysFeaturesEntity", new EntityInfo(
				"SysFeaturesBroker", SysFeaturesEntity.class,
				SysFeaturesService.class));
		entityInfoMapper.put("SysRolesEntity", new EntityInfo("SysRolesBroker",
				SysRolesEntity.class, GAIACommonService.class));
		
		// 扩展异常日志
		entityInfoMapper.put("SysCrashReportEntity", new EntityInfo("SysCrashReportBroker",SysCrashReportEntity.class,GAIACommonService.class));
		// 扩展系统管理配置
		entityInfoMapper.put("SysSystemsEntity", new EntityInfo("SysSystemsBroker",SysSystemsEntity.class,SysSystemsService.class));
		
		// The config path is resolved against the deployed web root; when the file is missing,
		// loadServiceMapping only warns, and the servlet runs with the built-in mappings alone.
		String fileName = context
				.getRealPath("WEB-INF/common-servlet-config.xml");
		loadServiceMapping(new File(fileName));
	}

	/**
	 * 加载服务配置文件
	 *
	 * @param file 配置文件
	 */
	private void loadServiceMapping(File file) {

		try {
			// A missing file or a directory is not an error; the registry just keeps what it
			// already has.
			if(!file.exists() || !file.isFile()) {
				logger.warn("config file is not exist: " + file );
				return;
				
			}
			logger.debug("parsing config file:" + file );
			// The stream is closed in the finally block below, even when parsing fails.
			InputStream inputStream= new FileInputStream(file);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			domFactory.setNamespaceAware(true);
			// 禁止解析外部实体
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = null;
			try {
				doc = builder.parse(inputStream);
			} finally {
				inputStream.close();
			}
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			// Each /config/mapping element needs name, broker, entityClass and serviceClass
			// attributes; a missing one makes getNamedItem return null, and the resulting
			// exception is caught per element, so only that mapping is skipped.
			XPathExpression expr = xPath.compile("/config/mapping");
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodeList = (NodeList) result;
			for (int i = 0; i < nodeList.getLength(); i++) {
				try {
					Node node = nodeList.item(i);
					NamedNodeMap nnm = node.getAttributes();

					String entityName = nnm.getNamedItem("name").getNodeValue();
					String brokerName = nnm.getNamedItem("broker")
							.getNodeValue();
					String entityClassName = nnm.getNamedItem("entityClass")
							.getNodeValue();
					String serviceClassName = nnm.getNamedItem("serviceClass")
							.getNodeValue();
					
					// Because the map ignores case, a mapping named sysrolesentity counts as a
					// duplicate of the built-in SysRolesEntity and is ignored.
					if(entityInfoMapper.containsKey(entityName)) {
						logger.warn("duped entityName: " + entityName + ", will ignore loading");
						
					} else {
						// Class.forName throws for an unknown class name; the per-element catch
						// logs it, and the remaining mappings still load.
						entityInfoMapper.put(entityName, new EntityInfo(
								brokerName, Class.forName(entityClassName),
								Class.forName(serviceClassName)));
						logger.debug("entity info:" + entityName);
						
					}

				} catch (Exception ex) {
					logger.error("mapping entity to service failed with:", ex);
				}

			}
			
			// 处理include
			XPathExpression exprInclude = xPath.compile("/config/include");
			// Includes are read after this file's own mappings, so a name defined both here and in
			// an included file keeps this file's definition.
			result = exprInclude.evaluate(doc, XPathConstants.NODESET);
			nodeList = (NodeList) result;
			for (int i = 0; i < nodeList.getLength(); i++) {
				try {
					Node node = nodeList.item(i);
					NamedNodeMap nnm = node.getAttributes();

					String includeFile = nnm.getNamedItem("file").getNodeValue();
					if(includeFile.startsWith("file://")) {
						loadServiceMapping(new File(includeFile.substring("file://".length())));
						
					} else {
						String absolutePath = file.getAbsolutePath();
						loadServiceMapping(new File(String.format("%s%s%s",
								absolutePath.substring(0, absolutePath.lastIndexOf(File.separator)),
								File.separator,includeFile)));
						
					}

				} catch (Exception ex) {
					logger.error("mapping entity to service failed with:", ex);
				}

			}
			

		} catch (Exception e) {
			// A failure outside the per-element loops, such as a malformed document, abandons the
			// rest of this file after logging.
			logger.error(e);

		}

	}

	/**
	 * 按实体映射名称取实体信息，未注册时返回 null
	 *
	 * @param entityName 实体映射名称
	 */
	private EntityInfo getEntityInfo(String entityName) {
		// Lookup ignores case; an unregistered name yields null, which each caller turns into an
		// error Result naming the entity.
		if (entityInfoMapper.containsKey(entityName)) {
			return (EntityInfo) entityInfoMapper.get(entityName);
		}
		return null;

	}

	@Override
	protected Result doRESTList(HttpServletRequest request,
			HttpServletResponse response) {
		// as=table, in any letter case, selects the system-view query; any other or missing value
		// lists entities of the type named by en.
		boolean queryAsTable = "table".equalsIgnoreCase(request
				.getParameter("as"));
		if (queryAsTable)
			return queryBySysObjects(request);
		else
			return queryAsEntities(request);
	}

	/**
	 * 按表的方式查询数据
	 */
	private Result queryBySysObjects(HttpServletRequest request) {
		Result result = new Result();
		try {
			logger.debug("按表的方式返回查询");
			RowBoundsEx rowBounds = null;
			try {
				// Paging needs both index and size; a missing or non-numeric value throws
				// NumberFormatException here and the query runs unpaged, e.g. index=2 with no size
				// returns all rows and no pagination block.
				int pageIndex = Integer.valueOf(request.getParameter("index"));
				int pageSize = Integer.valueOf(request.getParameter("size"));
				rowBounds = new RowBoundsEx(pageIndex, pageSize);

			} catch (NumberFormatException ex) {
				logger.error("分页参数有误，分页失效");
				rowBounds = null;
			}

			// This path does not use the entity registry: objectCode names the view, queryCategory
			// is passed through, and the request parameters are given as the query arguments.
			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
			result.addParams(
					"list",
					toJSON(service.querySystemViewByCodeName(
							request.getParameter("objectCode"),
							RequestUtil.requestParameterToMap(request, true),
							provider,
							null,
							request.getParameter("queryCategory"),
							rowBounds,
                            dictionaryManager)));

			// The pagination values are read from rowBounds only after the query has run with it.
			if (rowBounds != null) {
				Pagination pagination = new Pagination();
				pagination.setIndex(rowBounds.getPageIndex());
				pagination.setSize(rowBounds.getPageSize());
				pagination.setTotal(rowBounds.getPageTotal());
				pagination.setCount(rowBounds.getRowCount());
				result.addParams("pagination", toJSON(pagination));

			}
			result.setSuccess(true);
		} catch (Exception e) {
			logger.error(e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());

		}

		return result;
	}

	/**
	 * 按实体方式查询数据
	 */
	private Result queryAsEntities(HttpServletRequest request) {
		String entityName = request.getParameter("en");
		EntityInfo entInfo = getEntityInfo(entityName);
		Result result = new Result();

		if (entInfo != null) {
			logger.debug("按实体的方式返回查询");
			AbstractCommonService service = null;
			List list = null;

			try {
				// service stays null if createService throws, which selects the first message
				// below; otherwise the message carries the service's getLastError number.
				service = entInfo.createService();
				list = service.getAllObjects(RequestUtil
						.requestParameterToMap(request, true));
				result.setSuccess(true);

			} catch (Exception e) {
				logger.error(e);
				result.setSuccess(false);
			}

			if (result.isSuccess()) {
				result.addParams("list", toJSON(list));

			} else {
				result.setMessage(service == null ? "创建Service失败" : String.format("ErrorNo: %d",
						service.getLastError()));
			}

		} else {
			result.setSuccess(false);
			result.setMessage(String.format(
					"无效或尚未注册实体维护器，实体名：%s", entityName));

		}

		return result;
	}

	@Override
	protected Result doRESTGet(HttpServletRequest request,
			HttpServletResponse response) {
		String entityName = request.getParameter("en");
		EntityInfo entInfo = getEntityInfo(entityName);
		Result result = new Result();

		if (entInfo != null) {
			AbstractCommonService service = null;
			Object entity = null;

			try {
				// Catching Throwable also covers errors raised while creating the service; that
				// path returns at once with success false and no message.
				service = entInfo.createService();
				entity = service.getEntityByRequest(RequestUtil
						.requestParameterToMap(request, true));
				result.setSuccess(true);

			} catch (Throwable ex) {
				logger.error("创建Service失败：" + ex.getMessage(), ex);
				result.setSuccess(false);
				return result;
			}

			if (result.isSuccess()) {
				result.addParams("entity", toJSON(entity));

			} else {
				result.setMessage(String.format("ErrorNo: %d", service.getLastError()));
			}

		} else {
			result.setSuccess(false);
			result.setMessage(String.format("无效或尚未注册实体维护器，实体名：%s", entityName));

		}
		return result;
	}

	@Override
	protected Result doRESTPut(HttpServletRequest request,
			HttpServletResponse response) {
		String entityName = request.getParameter("en");
		EntityInfo entInfo = getEntityInfo(entityName);
		Result result = new Result();

		if (entInfo != null) {
			BaseEntity ent = null;
			AbstractCommonService service = null;

			try {
				service = entInfo.createService();
				// The entity parameter holds JSON that is bound to the class registered for this
				// name; the result must be a BaseEntity, or the cast fails and is reported as a
				// submission failure.
				ent = (BaseEntity) fromJSON(request.getParameter("entity"),
						entInfo.getClassInfo());
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s,%s", service, ent));

				}
				service.updateEntity(ent);
				result.setSuccess(true);
				// The entity is sent back after updateEntity, so the response reflects the object
				// as it stands after the update call.
				result.addParams("entity", toJSON(ent));

			} catch (Exception ex) {
				logger.error("提交" + entInfo + "出错", ex);
				result.setSuccess(false);
				result.setMessage("提交失败：" + ex.getMessage());

			}

		} else {
			result.setSuccess(false);
			result.setMessage(String
					.format("无效或尚未注册实体维护器，实体名：%s", entityName));

		}

		return result;
	}

	@Override
	protected Result doRESTRemove(HttpServletRequest request,
			HttpServletResponse response) {
		String entityName = request.getParameter("en");
		EntityInfo entInfo = getEntityInfo(entityName);
		Result result = new Result();

		if (entInfo != null) {
			AbstractCommonService service = null;
			// The request parameters are handed to removeEntity as the criteria for what to
			// delete.
			Map queryArgs = RequestUtil.requestParameterToMap(request, true);

			try {
				service = entInfo.createService();
				service.removeEntity(queryArgs);
				result.setSuccess(true);

			} catch (Exception ex) {
				logger.error("删除" + entInfo + "出错", ex);
				result.setMessage(ex.getMessage());
				result.setSuccess(false);

			}

		} else {
			result.setSuccess(false);
			result.setMessage(String
					.format("无效或尚未注册实体维护器，实体名：%s", entityName));

		}

		return result;
	}

	@Override
	protected ExportResult doRESTExport(HttpServletRequest request,
			HttpServletResponse response) {
		// Starts as a failure with no stream; only a complete write sets success and attaches the
		// CSV buffer.
		ExportResult result = new ExportResult(false, null);

		// ConvertUtils.register is static, so this yyyy-MM-dd Date converter applies to every
		// later bean conversion in the process, not just this export.
		DateConverter dateConverter = new DateConverter();
		dateConverter.setPattern("yyyy-MM-dd");
		ConvertUtils.register(dateConverter, Date.class);
		BeanUtilsBean.getInstance();

		ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);

		try {
			// The CSV is encoded as GBK into an in-memory buffer rather than written to the
			// response directly.
			OutputStreamWriter osw = new OutputStreamWriter(buf, "GBK");

			SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();

			String viewCode = request.getParameter("objectCode");
			Map<String, String> sysObjectQuery = new HashMap<String, String>();
			sysObjectQuery.put("objectCode", viewCode);
			// The view definition is fetched by objectCode for its properties; the visible ones
			// define both the header and the column order of every row.
			SysObjectsEntity soe = (SysObjectsEntity) sos
					.getEntityByRequest(sysObjectQuery);
			// Unlike the table listing, no paging is passed, so every matching row is written.
			List<?> rows = sos.querySystemViewByCodeName(viewCode,
					RequestUtil.requestParameterToMap(request, true), provider,
					null, null, null, dictionaryManager);

			// 输出表格头
			boolean appended = false;
			for (SysObjectPropsEntity sope : soe.getProperties()) {
				if (!sope.isVisible())
					continue;
				if (appended)
					osw.write(",");
				// Captions are quoted with inner quotes doubled, e.g. Size "L" becomes "Size
				// ""L""", and String.valueOf turns a null caption into the text null.
				osw.write(String.format("\"%s\"", String.valueOf(sope.getCaption()).replace("\"", "\"\"")));
				appended = true;
			}
			osw.write("\n");

			// 输出内容
			for (Map row : (List<Map>) rows) {
				// appended is reset for each row so that the first visible column gets no leading
				// comma.
				appended = false;
				for (SysObjectPropsEntity sope : soe.getProperties()) {
					if (!sope.isVisible())
						continue;
					if (appended)
						osw.write(",");
					appended = true;
					String value = null;
					// Row keys are looked up in lower case; lookup columns read the field named by
					// getLookupFieldName instead of the property name.
					if (sope.isLookup()) {
						value = row.get(sope.getLookupFieldName().toLowerCase()) != null ? row
								.get(sope.getLookupFieldName().toLowerCase())
								.toString() : null;
					} else {
						value = row.get(sope.getPropName().toLowerCase()) != null ? row
								.get(sope.getPropName().toLowerCase())
								.toString() : null;
					}
					// A null value leaves the cell empty, while an empty string becomes two
					// quotes, so null and blank stay distinguishable.
					osw.write(value != null ? "\"" + value.replace("\"", "\"\"")
							+ "\"" : "");
				}
				osw.write("\n");
			}

			// Closing the writer flushes its buffered characters into buf; without it the tail of
			// the CSV could be missing.
			osw.close();

			result.setSuccess(true);
			result.setMessage("");
			// attachment.name gives the file name offered for the download.
			result.addParams("attachment.name", "export.csv");
			result.setStream(buf);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			logger.error(e);
		}

		return result;
	}
}
