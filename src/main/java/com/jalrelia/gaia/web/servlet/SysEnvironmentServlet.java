/*
 * Handles GET by loading the system environment entry named by the "vname" parameter and returning
 * it under "entity". A missing parameter is passed on as null, and any service exception becomes a
 * failed result with its message, logged together with the requested name.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysEnvironmentsService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysEnvironmentServlet extends RESTServlet {

    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        String varName = request.getParameter("vname");
        Result result = new Result();
        try {
            result.addParams("entity",
                    SysEnvironmentsService.getInstance().getSysEnvironment(varName));
            result.setSuccess(true);
        } catch (Exception ex) {
            logger.error("获取系统环境变量失败：" + varName, ex);
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }
}
