/*
 * Serves a single GET target, "currentUser", declared through a RESTTarget annotation on a
 * RESTServlet2 subclass rather than through the verb overrides used by RESTServlet subclasses.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysFeaturesService;
import com.jalrelia.gaia.biz.vo.SysUsersVO;
import com.jalrelia.gaia.web.annotation.RESTTarget;
import com.jalrelia.gaia.web.servlet2.RESTServlet2;
import com.jalrelia.gaia.web.util.SessionHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Session Servlet
 * 
 */
public class SessionServlet extends RESTServlet2 {

    private final Logger logger = Logger.getLogger(SessionServlet.class);

    // 获得当前用户信息
    private static final String TARGET_GET_CURRENT_USER = "currentUser";

    // 结果Key值
    private static final String RESULT_KEY_CURRENT_USER = "currentUser";
    private static final String RESULT_KEY_FEATURES = "features";

    /**
     * 获取当前用户
     */
    @RESTTarget(method = RESTTarget.Method.GET, target = TARGET_GET_CURRENT_USER)
    private Result getCurrentUser(HttpServletRequest request) {
        // Returns the session user converted to a view object, plus that user's features looked up
        // by the id in string form. Any exception from the session lookup, the conversion or the
        // service is logged and yields an unsuccessful result carrying the exception message
        // instead of being thrown.
        Result result = new Result();
        try {
            SysUsersVO user = SysUsersVO.fromEntity(SessionHelper.getCurrentUser(request));
            result.addParams(RESULT_KEY_CURRENT_USER, user);

            // 功能
            result.addParams(
                    RESULT_KEY_FEATURES,
                    SysFeaturesService.getInstance().getFeaturesByUser(
                            String.valueOf(user.getId())));
            result.setSuccess(true);
        } catch (Exception ex) {
            logger.error("获取当前用户信息失败", ex);
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }
}
