/*
 * Exposes administrative actions through REST PUT: target and action parameters select an
 * operation, and only the clear action is handled, either emptying the DictionaryManager taken
 * from the Spring context or calling destroy on the servlet stored in the servlet context under
 * DataViewServlet.
 */
package com.jalrelia.gaia.web.servlet;

import com.mysql.jdbc.StringUtils;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ConsoleServlet extends RESTServlet {

    /**
     * Set in init from the Spring web application context; getRequiredWebApplicationContext throws
     * if no root context is registered.
     */
    private DictionaryManager dictionaryManager;

    @Override
    public void init(ServletContext context) throws Exception {
        super.init(context);

        WebApplicationContext ctx = WebApplicationContextUtils
                .getRequiredWebApplicationContext(getServletContext());

        // Lookup by type needs exactly one DictionaryManager bean, or init fails.
        this.dictionaryManager = ctx.getBean(DictionaryManager.class);

    }

    /**
     * <pre>
     *      更新请求，传递参数
     *      target="次控制器"
     *      action="执行动作"
     *
     *      理论上如果是控制器的动作，应该以GET请求为主，此处为了安全起见，使用PUT请求
     *
     *      样例1：
     *      PUT /ConsoleServlet/?target=dictionary&action=clear
     *      清空 数据字典
     *
     * </pre>
     */
    @Override
    protected Result doRESTPut(
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        Result result = new Result();
        String target = request.getParameter("target");
        String action = request.getParameter("action");
        // Both parameters are required; a missing or empty one ends with success false before any
        // action runs.
        if (StringUtils.isNullOrEmpty(target) || StringUtils.isNullOrEmpty(action)){
            result.setSuccess(false);
            result.setMessage("target or action parameters is illegal.");
            return result;
        }

        // Action matching ignores case; an unknown action returns only a message, without setting
        // success.
        if("clear".equalsIgnoreCase(action)){
            return doClearTarget(target);
        }else {
            result.setMessage("unknown action found.");
            return result;
        }
    }

    private Result doClearTarget(String target){
        Result result = new Result();
        if("dictionary".equalsIgnoreCase(target)){
            StringBuffer sb = new StringBuffer();
            // The count is read before and after clear, so the message shows what was dropped,
            // e.g. 120 before and 0 after.
            sb.append("dictionaryManager is going to clean. items count = " + dictionaryManager.getCount());
            dictionaryManager.clear();
            sb.append(",").append("dictionaryManager is clean. items count = " + dictionaryManager.getCount());
            result.setSuccess(true);
            result.setMessage(sb.toString());
        }else if("dataview".equalsIgnoreCase(target)){
            // If no servlet is stored under DataViewServlet, calling destroy fails, and the
            // exception message is returned with success false.
            try {
                ((Servlet) getServletContext().getAttribute("DataViewServlet")).destroy();
                result.setMessage("DataViewServlet is destroy.");
                result.setSuccess(true);
            } catch (Exception e) {
                logger.error(e);
                result.setMessage(e.getMessage());
                result.setSuccess(false);
            }
        }else {
            result.setMessage("unknown target found.");
        }
        return result;
    }
}
