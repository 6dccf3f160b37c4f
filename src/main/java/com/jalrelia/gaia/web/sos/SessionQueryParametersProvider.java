/*
 * Supplies query parameters whose values may be EL expressions over the logged-in user, who is
 * read from the session at construction. addParameters evaluates each string value containing "${"
 * with JUEL, exposes that user as currentUser, and stores the result; other values are stored
 * unchanged. The expression factory and context are created on the first expression and reused
 * afterwards.
 */
package com.jalrelia.gaia.web.sos;

import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.sos.IQueryParametersProvider;
import com.jalrelia.gaia.web.util.SessionHelper;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.util.HashMap;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.http.HttpServletRequest;

/**
 * 用户Session变量作为查询参数
 * 
 */
public class SessionQueryParametersProvider implements IQueryParametersProvider {

    /** 当前用户 */
    private final SysUsersEntity currentUser;

    /** JUEL表达式引擎 */
    private ExpressionFactory factory;

    /** EL表达式的运行上下文变量 */
    private SimpleContext context;

    /** 最终需要执行的查询参数 */
    private Map<String, Object> queryParams = new HashMap<String, Object>();

    /**
     * 创建SessionQueryParametersProvider。
     * 
     * @param request HttpServletRequest
     * @throws Exception 发生异常
     */
    public SessionQueryParametersProvider(HttpServletRequest request)
            throws Exception {

        currentUser = SessionHelper.getCurrentUser(request);
    }

    @Override
    public Map<String, Object> getQueryParameters() {

        // Returns the internal map itself, so whoever holds it sees later addParameters calls.
        return queryParams;
    }

    @Override
    public void addParameters(Map<String, Object> parameters) {

        for (String key : parameters.keySet()) {

            // A key that is already present is overwritten by the newly evaluated value.
            queryParams.put(key, this
                    .parseExpression(key, parameters.get(key)));
        }

    }

    /**
     * 解析表达式
     * 
     * @param key   表达式的Key
     * @param expr  表达式
     * @return      执行的结果 
     */
    private Object parseExpression(String key, Object expr) {

        // Only strings containing "${" are evaluated; "abc" or an Integer 5 is returned as given.
        if (expr instanceof String && ((String) expr).indexOf("${") != -1) {
            // 是表达式
            if (factory == null) {
                factory = new ExpressionFactoryImpl();
            }

            if (context == null) {
                context = new SimpleContext();
                // currentUser is bound once, when the context is first created, to the user read
                // in the constructor.
                context.setVariable("currentUser", factory
                        .createValueExpression(currentUser, SysUsersEntity.class));
            }

            // The expected type String coerces the result, so "${1+1}" yields "2" rather than a
            // number.
            ValueExpression exp =
                    factory.createValueExpression(context, (String) expr, String.class);
            return exp.getValue(context);
        }

        return expr;
    }

}
