/*
 * Extends list requests with five menu queries selected by an exact match on the "target"
 * parameter; anything else goes to the base list handler. Each query builds its own Result and
 * stores the menus under "list". Every exception, including missing or non-numeric parameters,
 * becomes success=false with the exception message. The session-based and system-based queries
 * store a JSON string, while the two parent-id queries store the service's returned object
 * directly, so clients read the list differently per target.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysMenusService;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysMenusServlet extends RESTServlet {

    @Override
    protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
        if ("listMenusBelongs".equals(request.getParameter("target"))) {
            return listMenusBelongs(request);
        } else if ("listMenusByUserId".equals(request.getParameter("target"))) {
            return listMenusByUserId(request);
        } else if ("listMenusByUserIdWithPluginId".equals(request.getParameter("target"))) {
            return listMenusByUserIdWithPluginId(request);
        } else if ("listMenusByPID".equals(request.getParameter("target"))) {
            return listMenusByPID(request);
        } else if ("listMenusByPIDWithUserId".equals(request.getParameter("target"))) {
            return listMenusByPIDWithUserId(request);
        } else
            return super.doRESTList(request, response);
    }

    private Result listMenusByUserId(HttpServletRequest request) {
        Result result = new Result();

        try {
            if (!SessionHelper.isUserLogon(request))
                throw new Exception("用户尚未登录");

            // The user id comes from the logged-on session, not from a request parameter, and is
            // parsed from its string form; a non-numeric id fails with NumberFormatException.
            int userId = Integer.parseInt(SessionHelper.getCurrentUser(request).getId());

            result.addParams("list", toJSON(SysMenusService.getInstance().getMenusByUserId(userId)));

            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }

        return result;
    }

    /**
     * 返回用户的插件或非插件的Menu列表
     */
    private Result listMenusByUserIdWithPluginId(HttpServletRequest request) {
        Result result = new Result();

        try {
            if (!SessionHelper.isUserLogon(request))
                throw new Exception("用户尚未登录");

            // Uses the same session-derived user id as listMenusByUserId. This query also requires
            // a non-empty pluginId, which is checked only after the login check passes.
            int userId = Integer.parseInt(SessionHelper.getCurrentUser(request).getId());
            String pluginId = request.getParameter("pluginId");

            if (StringUtil.isNullOrEmpty(pluginId))
                throw new Exception("缺少参数");

            result.addParams("list", toJSON(SysMenusService.getInstance().getMenusByUserId(userId,
                    pluginId)));

            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }

        return result;
    }

    private Result listMenusBelongs(HttpServletRequest request) {
        Result result = new Result();

        try {
            // The "system" parameter must be non-null and non-empty; it is read a second time when
            // calling the service.
            if (StringUtil.isNullOrEmpty(request.getParameter("system")))
                throw new Exception("参数不足");
            result.addParams("list", toJSON(SysMenusService.getInstance().getMenusBelongs(
                    request.getParameter("system"))));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    private Result listMenusByPID(HttpServletRequest request) {
        Result result = new Result();

        try {
            // Integer.valueOf rejects a null or non-numeric pid with NumberFormatException. That
            // is caught below and also logged, unlike the three queries above, which log nothing.
            int pid = Integer.valueOf(request.getParameter("pid"));
            result.addParams("list", SysMenusService.getInstance().getMenusByPID(pid));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            logger.error("获取菜单失败。", ex);
        }

        return result;
    }

    private Result listMenusByPIDWithUserId(HttpServletRequest request) {
        Result result = new Result();

        try {
            // Unlike listMenusByUserId, the user id here comes from the "userId" request parameter
            // rather than the session, and both ids must parse as integers.
            int pid = Integer.valueOf(request.getParameter("pid"));
            // 高級權限控制
            int userId = Integer.valueOf(request.getParameter("userId"));
            result.addParams("list", SysMenusService.getInstance()
                    .getMenusByPIDWithUserId(pid, userId));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            logger.error("获取菜单失败。", ex);
        }

        return result;
    }

}
