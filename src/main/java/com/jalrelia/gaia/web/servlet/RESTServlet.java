/*
 * Extends the project's REST base servlet with per-request lookups from the Spring web context: a
 * DictionaryManager, plus an IServerEventHandler when the application Setting enables server
 * events. Both lookups run before the base class dispatches the request. The verb hooks (list,
 * get, put, remove, unknown, export) pass straight through to the base, so subclasses override
 * only the verbs they handle and call super for the rest. It also streams export results as file
 * downloads, resolves the logged-on user's features, offers static JSON helpers, and forwards
 * events raised through doEvent to the handler picked up in service.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysFeaturesEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.services.SysFeaturesService;
import com.jalrelia.gaia.biz.services.SysUsersService;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.event.IServerEvent;
import com.jalrelia.gaia.web.event.IServerEventHandler;
import com.jalrelia.gaia.web.restful.AbstractRESTfulServlet;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaia.web.util.Setting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * RESTFul Servlet类
 * 
 */
public class RESTServlet extends AbstractRESTfulServlet implements IServerEvent {

    /** 分页参数名 */
    public static final String PARAMETER_NAME_PAGINATION = "pagination";
    /** 列表参数名 */
    public static final String PARAMETER_NAME_LIST = "list";
    /** Schema信息参数名 */
    public static final String PARAMETER_NAME_SCHEMA = "schema";
    /** 统计信息参数名 */
    public static final String PARAMETER_NAME_SUMMARY = "summary";

    /** 用户未登录 */
    private static final String ERROR_USER_IS_NOT_LOGON = "用户尚未登录";

    /** HTTP Header name */
    private static final String HTTP_HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    /** 文件下载的MIME类型 */
    private static final String MIME_APPLICATION_OCTET_STREAM = "application/octet-stream";

    /** Logger */
    protected static final Logger logger = Logger.getLogger(RESTServlet.class);

    /** 事件处理器 */
    private IServerEventHandler eventHandler = null;

    /** 数据字典 */
    protected DictionaryManager dictionaryManager = null;

    /**
     * 获取配置信息
     */
    protected Setting getSetting() {
        // Reads the Setting stored in the servlet context under "app.setting"; the result is null
        // if that attribute was never set.
        return (Setting) getServletContext().getAttribute("app.setting");
    }

    /**
     * Runs before every verb. The dictionary bean is fetched first and outside any try, unlike the
     * handler lookup below, so a missing Spring web context or DictionaryManager bean fails the
     * whole request.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // 首先初始化字典
        dictionaryManager = WebApplicationContextUtils.getRequiredWebApplicationContext(
                request.getServletContext()).getBean(DictionaryManager.class);

        // 获取handler
        try {
            // The handler is looked up only while events are enabled. Any failure here, including
            // a null Setting or no such bean, is logged and swallowed so the request is still
            // served, and eventHandler keeps whatever value it already had.
            if (getSetting().isServerEventEnabled()) {
                eventHandler = WebApplicationContextUtils.getRequiredWebApplicationContext(
                        request.getServletContext()).getBean(IServerEventHandler.class);
            }
        } catch (Exception ex) {
            logger.error("服务器事件响应器官失效", ex);
        }

        // Dispatch happens only after the lookups, so the verb methods and doEvent called during
        // dispatch can use them.
        super.service(request, response);
    }

    /**
     * Each of these verb hooks delegates unchanged to the base class; ServerInfoServlet,
     * SysJobsServlet and SysMenusServlet override them and fall back to super for requests they
     * don't handle.
     */
    @Override
    protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
        return super.doRESTList(request, response);
    }

    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        return super.doRESTGet(request, response);
    }

    @Override
    protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
        return super.doRESTPut(request, response);
    }

    @Override
    protected Result doRESTRemove(HttpServletRequest request, HttpServletResponse response) {
        return super.doRESTRemove(request, response);
    }

    @Override
    protected Result doUnkwonRESTRequest(String verbName, HttpServletRequest request,
            HttpServletResponse response) {
        return super.doUnkwonRESTRequest(verbName, request, response);
    }

    @Override
    protected ExportResult doRESTExport(HttpServletRequest request,
            HttpServletResponse response) {
        return super.doRESTExport(request, response);
    }

    /**
     * 发送下载文件
     * 
     * @param response
     *            响应流
     * @param exportResult
     *            导出结果
     * @throws IOException
     */
    @Override
    protected void sendDownloadFile(HttpServletResponse response,
            ExportResult exportResult) throws IOException {
        // Writes the export as an attachment. It sets a custom file-type header, a generic binary
        // content type, a length equal to the buffered stream's size(), and a Content-Disposition
        // whose filename comes from the export's "attachment.name" parameter.
        response.addHeader("file-type", exportResult.getFileType());
        response.setContentType(MIME_APPLICATION_OCTET_STREAM);
        response.setContentLength(exportResult.getStream().size());
        // URLEncoder does form encoding and turns spaces into '+', so each '+' is rewritten as
        // %20: "my report.xls" becomes "my+report.xls" and then "my%20report.xls". A literal '+'
        // in the name is encoded as %2B first, so this replacement does not touch it.
        response.setHeader(HTTP_HEADER_CONTENT_DISPOSITION, String.format(
                "attachment; filename=\"%s\"",
                URLEncoder.encode(exportResult.getParams("attachment.name"), "UTF-8").replace("+", "%20")));

        // 拿到HttpServletResponse 的字节输出流
        ByteArrayInputStream in = null;
        OutputStream out = response.getOutputStream();

        try {
            in = new ByteArrayInputStream(exportResult.getStream().toByteArray());
            // Copies the buffered bytes to the response in 4096-byte chunks; read returns -1 once
            // the array is exhausted, which ends the loop.
            byte[] buffer = new byte[1024 * 4];
            int length;
            // 循环取出流中的数据
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            // Cleanup runs whether or not the copy succeeds: the export's own stream is released
            // first, then the response stream and the in-memory input are closed.
            if (exportResult != null) {
                exportResult.closeStream();
            }

            out.close();
            in.close();
        }
    }

    /**
     * Get features of current user
     * 
     * @throws Exception
     */
    protected List<SysFeaturesEntity> getCurrentUserFeatures() throws Exception {
        // Requires a logged-on session, resolves its account to a user entity, and then loads that
        // user's features by id. Every exception, including the not-logged-on one, is logged and
        // rethrown to the caller.
        try {
            if (!SessionHelper.isUserLogon(getRequest()))
                throw new Exception(ERROR_USER_IS_NOT_LOGON);

            String account = SessionHelper.getCurrentAccount(getRequest());

            SysUsersEntity user = SysUsersService.getInstance().getUserByAccount(account);
            return SysFeaturesService.getInstance().getFeaturesByUser(user.getId());
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 应用用户过滤条件
     */
    protected Map applyUserFilter(Map map) {
        // Hook that returns the given map unchanged; subclasses can override it to add conditions
        // for the current user.
        return map;
    }

    /**
     * 转换为JSON格式
     * 
     * @param obj
     *            需要转换的对象
     * @return JSON字符串
     */
    public static String toJSON(Object obj) {
        // These static helpers delegate to JSONUtil, which lets subclasses serialize entities into
        // result parameters, as SysJobsServlet and SysMenusServlet do.
        return JSONUtil.toJSON(obj);
    }

    /**
     * 通过JSON格式数据反序列化
     * 
     * @return 反序列化后的对象
     */
    public static Object fromJSON(String jsonStr, Class<?> clazz) {
        return JSONUtil.fromJSON(jsonStr, clazz);
    }

    /**
     * 通过JSON格式数据反序列化
     * 
     * @return 反序列化后的对象
     */
    public static Object fromJSON(String jsonStr, Type type) {
        return JSONUtil.fromJSON(jsonStr, type);
    }

    /**
     * 将事件交给服务器事件处理器处理
     */
    @Override
    public void doEvent(String eventName, Object eventArgs) throws Exception {
        // Events are forwarded only when the Setting enables them and service found a handler.
        // Otherwise the event is dropped with an error log (enabled but no handler) or a warning
        // (disabled), and nothing is thrown. Exceptions raised by the handler itself propagate to
        // the caller.
        if (getSetting().isServerEventEnabled()) {
            if (null != eventHandler) {
                eventHandler.doHandler(eventName, eventArgs);
            } else {
                logger.error("配置中打开了服务器事件（server.event.enabled=true），但是handler is null，检查Spring容器配置是否有误");
            }
        } else {
            logger.warn("服务器事件已经被设置为：关闭");
        }
    }
}
