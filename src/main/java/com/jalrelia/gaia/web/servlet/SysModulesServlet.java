/*
 * Serves a single GET target, "userModules", declared through a RESTTarget annotation. It returns
 * the modules available to the user whose id is given in the "userId" request parameter.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysModulesService;
import com.jalrelia.gaia.web.annotation.RESTTarget;
import com.jalrelia.gaia.web.servlet2.RESTServlet2;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SysModulesServlet extends RESTServlet2 {

    /** 根据用户ID获得模块列表 */
    private static final String TARGET_GET_USER_MODULES = "userModules";

    private final Logger logger = Logger.getLogger(SysModulesServlet.class);

    @RESTTarget(method = RESTTarget.Method.GET, target = TARGET_GET_USER_MODULES)
    private Result getUserModules(HttpServletRequest request) {
        Result result = new Result();
        try {
            // The id comes from the request, not the session. A missing or non-numeric value
            // throws NumberFormatException; it is logged and returned as a failed result with its
            // message, and any service error is handled the same way. The module list is stored
            // under "list" as the service returned it, without JSON conversion.
            int userId = Integer.valueOf(request.getParameter("userId"));
            result.addParams("list", SysModulesService.getInstance().listModulesByUserId(userId));
            result.setSuccess(true);
        } catch (Exception ex) {
            logger.error("获取用户可用模块失败，" + ex.getMessage(), ex);
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }
}
