/*
 * Routes each HTTP request to a handler picked by its "verb" parameter and writes the handler's
 * Result back as JSON. init stores the context and an instance name. service keeps the request and
 * response in fields and maps the verb to a code. It then calls one overridable doREST method and
 * serializes the result with Gson, gzip-compressed when the client accepts it. A successful export
 * not flagged as JSON is instead streamed by the subclass's sendDownloadFile. Unknown verbs go to
 * doUnkwonRESTRequest, which can list the subclass's TARGET_ fields by reflection.
 */
package com.jalrelia.gaia.web.restful;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrelia.gaia.web.annotation.TargetDesc;
import com.jalrelia.gaia.web.servlet.ExportResult;
import com.jalrelia.gaia.web.servlet.Result;
import com.jalrelia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRESTfulServlet implements IRESTfulServlet {
	/**
	 * 结果标签：可支持的目标的名称
	 */
	private static final String PARAMETER_NAME_SUPPORTED_TARGETS = "supportedTargets";

	private static final String ERROR_VERB_AND_HTTP_METHOD_DOESN_T_MATCH = "VERB and http method doesn't match!";

	private static final String ERROR_METHOD_NOT_ALLOW_TO_INVOKE = "该方法不允许调用。";

	private static final String METHOD_GET = "get";

	private static final String METHOD_POST = "post";

	/**
	 * 名称为target的参数在每个REST方法中都有用，故在此统一定义
	 */
	public static final String PARAMETER_NAME_TARGET = "target";

	private static final String FLAG_GZIP = "gzip";

	private static final String HTTP_HEADER_ACCEPT_ENCODING = "accept-encoding";

	private static final String MIME_APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=UTF-8";

	private static final String REQUEST_PARAMETER_VERB = "verb";

	private static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";

	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	private static final String HTTP_HEADER_INSTANCE_NAME = "Instance-Name";

	/**
	 * 公共动词：列出该动词可支持的目标
	 */
	private static final String TARGET_UNKNOW_VERB_SUPPORT_TARGETS = "listSupportTargets";

	/**
	 * Reading verbs use codes in the 100s and writing verbs use codes in the 200s; VERB_UNKNOW (0)
	 * sends the request to the default branch of service's switch.
	 */
	protected final int VERB_UNKNOW = 0;

	// 列表类
	protected final int VERB_LIST = 100;

	// 读类
	protected final int VERB_GET = 101;

	// 写类
	protected final int VERB_PUT = 200;

	// 删类
	protected final int VERB_REMOVE = 201;

	// 导出类
	protected final int VERB_EXPORT = 202;

	protected final int VERB_START = VERB_LIST;
	protected final int VERB_LAST = VERB_EXPORT;

	protected static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * 当前请求的动词值
	 */
	private int requestVerb = VERB_UNKNOW;

	private HttpServletRequest request;
	private HttpServletResponse response;

	private ServletContext servletContext;

	private String instanceName;

	/**
	 * 判断请求中携带的动词参数是否合法
	 */
	private boolean isVerbValid(String verb) {
		boolean verbAllowedToUse = false;

		// Matching ignores case, so "LIST" and "list" both select VERB_LIST; any other value, null
		// included, leaves requestVerb at VERB_UNKNOW, and service relies on this field being set
		// here.
		if ("list".equalsIgnoreCase(verb)) {
			requestVerb = VERB_LIST;
			verbAllowedToUse = true;
		} else if ("get".equalsIgnoreCase(verb)) {
			requestVerb = VERB_GET;
			verbAllowedToUse = true;
		} else if ("put".equalsIgnoreCase(verb)) {
			requestVerb = VERB_PUT;
			verbAllowedToUse = true;
		} else if ("remove".equalsIgnoreCase(verb)) {
			requestVerb = VERB_REMOVE;
			verbAllowedToUse = true;
		} else if ("export".equalsIgnoreCase(verb)) {
			requestVerb = VERB_EXPORT;
			verbAllowedToUse = true;
		} else {
			requestVerb = VERB_UNKNOW;
			verbAllowedToUse = true;
		}
		return verbAllowedToUse;
	}

	public void init(ServletContext context) throws Exception {
		servletContext = context;
		String catalinaBase = System.getProperty("catalina.base");

		if (!StringUtil.isNullOrEmpty(catalinaBase)) {
			// Keeps the text after the last separator, so a base of /opt/tomcat/node1 gives node1;
			// if the property is missing or empty, instanceName stays null.
			instanceName = catalinaBase.substring(catalinaBase.lastIndexOf(File.separator) + 1);
		}
	}

	/**
	 * 根据请求动词和参数进行响应并将结果写入response对象
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stored so subclass code can reach them through getRequest and getResponse; each service
		// call overwrites them.
		this.request = request;
		this.response = response;

		// 根据请求参数，锁定使用哪个动词，并验证请求动词是否合法
		isVerbValid(request.getParameter(REQUEST_PARAMETER_VERB));
		// A GET request whose verb is put or remove is rejected with a ServletException before any
		// handler runs.
		if ((METHOD_POST.equalsIgnoreCase(request.getMethod()) && (requestVerb < VERB_PUT && requestVerb > VERB_LAST))
				|| (METHOD_GET.equalsIgnoreCase(request.getMethod()) && (requestVerb == VERB_PUT || requestVerb == VERB_REMOVE))) {
			throw new ServletException(ERROR_VERB_AND_HTTP_METHOD_DOESN_T_MATCH);
		}

		// 根据请求的动词分发到相对应的处理方法
		Result result = null;

		// The base handlers all return a failed Result, so a subclass overrides only the verbs it
		// supports.
		switch (requestVerb) {
		case VERB_LIST:
			result = doRESTList(request, response);
			break;

		case VERB_GET:
			result = doRESTGet(request, response);
			break;

		case VERB_PUT:
			result = doRESTPut(request, response);
			break;

		case VERB_REMOVE:
			result = doRESTRemove(request, response);
			break;

		case VERB_EXPORT:
			ExportResult er = doRESTExport(request, response);
			// A successful non-JSON export is written by sendDownloadFile, and the early return
			// skips the JSON writing below; a failed export has its stream closed and is then sent
			// as JSON like any other result.
			if (er.isSuccess()) {
				if (er.asJSON()) {
					result = er;
				} else {
					// 直接返回文件，此处不再用JSON
					sendDownloadFile(response, er);
					return;
				}
			} else {
				// 若导出失败，则当作result回复给客户端，需关闭ExportResult用于导出的FileInputStream
				er.closeStream();

				result = er;
			}
			break;

		default:
			// The raw verb text is passed, not the code, so doUnkwonRESTRequest can recognise
			// listSupportTargets.
			result = doUnkwonRESTRequest(request.getParameter(REQUEST_PARAMETER_VERB), request, response);
		}

		// Only results flagged for writing are serialized; otherwise nothing more is written to
		// the response here.
		if (result.isWriteToResponse()) {
			// Only fields carrying Gson's @Expose annotation appear in the JSON.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

			response.setCharacterEncoding(getResponseCharSet());
			response.addHeader(HTTP_HEADER_CONTENT_TYPE, MIME_APPLICATION_JSON_CHARSET_UTF_8);
			response.addHeader(HTTP_HEADER_INSTANCE_NAME, instanceName);

			// 是否需要启用压缩
			OutputStream os = null;

			try {
				String acceptEncoding = request.getHeader(HTTP_HEADER_ACCEPT_ENCODING);
				// This is a substring check, so a header such as "gzip, deflate" turns compression
				// on; Content-Encoding is added only in that case.
				if (!StringUtil.isNullOrEmpty(acceptEncoding) && acceptEncoding.indexOf(FLAG_GZIP) != -1) {
					os = new GZIPOutputStream(response.getOutputStream());
					response.addHeader(HTTP_HEADER_CONTENT_ENCODING, FLAG_GZIP);
				} else {
					os = response.getOutputStream();
				}

				StringBuffer buffer = new StringBuffer();
				// The whole JSON is built in memory first, then encoded with getResponseCharSet
				// and written in one call.
				gson.toJson(result, buffer);

				if (os != null) {
					os.write(buffer.toString().getBytes(getResponseCharSet()));
				}
			} finally {
				if (os != null) {
					// Closing the GZIPOutputStream writes the gzip trailer; without it the client
					// would receive an incomplete compressed body.
					os.close();
				}
			}
		}
	}

	/**
	 * Called only for a successful export whose result is not JSON; the subclass writes the file
	 * to the response itself, and no JSON follows.
	 */
	protected abstract void sendDownloadFile(HttpServletResponse response, ExportResult exportResult) throws IOException;

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 发送结果给客户端的字符集编码，默认为UTF-8，子类可重写该方法返回其他编码
	 */
	protected String getResponseCharSet() {
		return DEFAULT_CHARSET;
	}

	protected final HttpServletRequest getRequest() {
		return request;
	}

	protected final HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * 列表
	 */
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		return new Result(false, ERROR_METHOD_NOT_ALLOW_TO_INVOKE);
	}

	/**
	 * 读取参数，以JSON格式返回
	 */
	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		return new Result(false, ERROR_METHOD_NOT_ALLOW_TO_INVOKE);
	}

	/**
	 * 写入数据
	 */
	protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
		return new Result(false, ERROR_METHOD_NOT_ALLOW_TO_INVOKE);
	}

	/**
	 * 删除
	 */
	protected Result doRESTRemove(HttpServletRequest request, HttpServletResponse response) {
		return new Result(false, ERROR_METHOD_NOT_ALLOW_TO_INVOKE);
	}

	/**
	 * 处理未知的动词
	 */
	protected Result doUnkwonRESTRequest(String verbName, HttpServletRequest request, HttpServletResponse response) {
		// 专用于列出可支持的目标
		if (TARGET_UNKNOW_VERB_SUPPORT_TARGETS.equalsIgnoreCase(verbName)) {
			// The target parameter names the verb whose targets are listed, so
			// verb=listSupportTargets&target=get lists the fields starting with TARGET_GET.
			return listSupportTargets(request.getParameter(PARAMETER_NAME_TARGET));
		} else {
			return new Result(false, String.format("该动词不受支持：%s", verbName));
		}
	}

	/**
	 * 列出可支持的目标
	 */
	private Result listSupportTargets(String verbName) {
		Result result = new Result();

		try {
			// Any exception thrown while reading the fields, such as calling toString on a null
			// field value, becomes a failed Result carrying its message instead of propagating.
			result.addTag(PARAMETER_NAME_SUPPORTED_TARGETS, getSupportTargets(verbName));
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}

		return result;
	}

	/**
	 * 导出内容。与其他动词处理不同的是，该方法要向客户端写入文件的二进制流，所以其返回值需要再处理，与其他方法返回后需继续由GSON序列化有略微不同。此处返回值可带有文件名，方便下载内容的文件名为
	 * 定制
	 */
	protected ExportResult doRESTExport(HttpServletRequest request, HttpServletResponse response) {
		return new ExportResult(false, ERROR_METHOD_NOT_ALLOW_TO_INVOKE);
	}

	/**
	 * 读取指定动词下可支持的目标。此处未对不同的HTTP请求方式做限制
	 */
	protected List<Map> getSupportTargets(String verb) throws Exception {
		// Upper-casing makes get and GET both give TARGET_GET; a null or empty verb gives TARGET_,
		// which matches every TARGET_ field.
		String fieldPerfix = String.format("TARGET_%s", StringUtil.isNullOrEmpty(verb) ? "" : verb.toUpperCase());
		List<Map> supportedTargets = new ArrayList<Map>();

		// getDeclaredFields returns only the fields declared by the runtime subclass, so inherited
		// fields such as this class's own TARGET_ constant are not listed.
		for (Field field : getClass().getDeclaredFields()) {
			if (field.getName().startsWith(fieldPerfix)) {
				Map<String, Object> targetInfo = Maps.newConcurrentMap();
				// Allows private target constants to be read.
				field.setAccessible(true);

				targetInfo.put("javaKey", field.getName());
				// field.get(this) reads static and instance fields alike; the value's toString
				// becomes the target name sent to the client.
				targetInfo.put("targetName", field.get(this).toString());

				// desc and remark are added only when the field is annotated with @TargetDesc.
				TargetDesc desc = field.getAnnotation(TargetDesc.class);
				if (desc != null) {
					targetInfo.put("desc", desc.value());
					targetInfo.put("remark", desc.remark());
				}
				supportedTargets.add(targetInfo);
			}
		}

		return supportedTargets;
	}
}
