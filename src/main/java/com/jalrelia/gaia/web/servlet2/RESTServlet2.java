/*
 * Routes REST requests to handler methods that a subclass marks with RESTTarget, so the subclass
 * need not override each doREST* method. The constructor scans the concrete class once. For each
 * annotated method it builds a lookup key from the annotation's target and behavior and files the
 * method into one of five maps by its REST method. Each doREST* override rebuilds the same key
 * from the request's "target" and "behavior" parameters and invokes the matching method
 * reflectively. It falls back to the RESTServlet implementation when no key matches or the call
 * throws.
 */
package com.jalrelia.gaia.web.servlet2;

import com.google.common.collect.Maps;
import com.jalrelia.gaia.web.annotation.RESTTarget;
import com.jalrelia.gaia.web.servlet.RESTServlet;
import com.jalrelia.gaia.web.servlet.Result;
import com.jalrelia.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 这个类提供了在读取或获取数据时，更自动化的调用逻辑。
 * 
 * 这个类需要和RESTTarget结合使用。@see com.jalrelia.gaia.web.annotation.RESTTarget
 */
public class RESTServlet2 extends RESTServlet {

    private final Logger logger = Logger.getLogger(RESTServlet2.class);

    /**
     * Each REST method has its own map. The maps are filled only in the constructor and afterwards
     * only read, so the key format built there must stay identical to the one built in the doREST*
     * methods.
     */
    private final Map<String, MethodInfo> targets4get =
            Maps.newConcurrentMap();
    private final Map<String, MethodInfo> targets4list =
            Maps.newConcurrentMap();
    private final Map<String, MethodInfo> targets4put =
            Maps.newConcurrentMap();
    private final Map<String, MethodInfo> targets4remove =
            Maps.newConcurrentMap();
    /**
     * Holds targets whose method is none of GET, LIST, PUT or REMOVE; only doUnkwonRESTRequest
     * looks it up.
     */
    private final Map<String, MethodInfo> targets4unknow =
            Maps.newConcurrentMap();

    /**
     * 记录方法的反射信息, 优化性能
     */
    class MethodInfo {
        /** 方法 */
        private final Method method;

        /** REST注解 */
        private final RESTTarget target;

        /**
         * Pairs the reflected method with its annotation, so a request needs no further annotation
         * lookups; the annotation's responseRequired flag decides which signature is invoked.
         */
        MethodInfo(Method method, RESTTarget target) {
            super();
            this.method = method;
            this.target = target;
        }
    }

    /**
     * getDeclaredMethods on getClass() returns only methods declared in the runtime class itself,
     * so handlers declared in RESTServlet2 or in an intermediate superclass are not registered.
     */
    public RESTServlet2() {
        // 分析及整理所有的RESTTarget
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.isAnnotationPresent(RESTTarget.class)) {
                // 找到对应method-target
                RESTTarget target = m.getAnnotation(RESTTarget.class);
                // setAccessible lets invokeMethod call private or package-private handlers.
                m.setAccessible(true);

                // 加入到集合中
                String key = target.target()
                        + (StringUtil.isNullOrEmpty(target.behavior()) ? ""
                                : target.behavior());
                // The key is target followed by behavior, or target alone when behavior is empty:
                // target "user" with behavior "detail" gives "userdetail". A second method with
                // the same REST method and key replaces the earlier entry, and which one wins
                // depends on the order getDeclaredMethods returns.
                switch (target.method()) {
                    case GET: {
                        targets4get.put(key, new MethodInfo(m, target));
                        break;
                    }
                    case LIST: {
                        targets4list.put(key, new MethodInfo(m, target));
                        break;
                    }
                    case PUT: {
                        targets4put.put(key, new MethodInfo(m, target));
                        break;
                    }
                    case REMOVE: {
                        targets4remove.put(key, new MethodInfo(m, target));
                        break;
                    }
                    // Any annotation method value other than the four above lands here.
                    default: {
                        targets4unknow.put(key, new MethodInfo(m, target));
                        break;
                    }
                }

            }
        }

    }

    /**
     * With responseRequired true the handler must accept (request, response), otherwise only
     * (request). A signature mismatch or an exception thrown by the handler surfaces from invoke
     * and is caught by the callers. The result is cast to Result, and a handler that returns null
     * makes the caller return null without any fallback.
     */
    private Result invokeMethod(MethodInfo methodInfo,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (methodInfo.target.responseRequired()) {
            return (Result) methodInfo.method.invoke(this, request, response);
        }
        return (Result) methodInfo.method.invoke(this, request);
    }

    @Override
    protected Result doRESTGet(HttpServletRequest request,
            HttpServletResponse response) {
        // 调用目标方法
        String target = request.getParameter("target");
        String behavior = request.getParameter("behavior");
        // Built exactly like the constructor's key; an absent target parameter becomes the text
        // "null" through string concatenation.
        String key = target
                + (StringUtil.isNullOrEmpty(behavior) ? "" : behavior);
        // 找到一个匹配的处理项
        if (key != null && targets4get.containsKey(key)) {
            // Any exception, including ones wrapped by reflection, is only logged, and the request
            // then goes to the superclass handler as if no target matched.
            try {
                return invokeMethod(targets4get.get(key), request, response);
            } catch (Exception ex) {
                logger.error("调用异常", ex);
            }
        }

        // Reached when no handler is registered for the key or when the handler threw.
        return super.doRESTGet(request, response);
    }

    @Override
    protected Result doRESTList(HttpServletRequest request,
            HttpServletResponse response) {

        // 调用目标方法
        String target = request.getParameter("target");
        String behavior = request.getParameter("behavior");
        // Same lookup as doRESTGet, against the LIST map.
        String key = target
                + (StringUtil.isNullOrEmpty(behavior) ? "" : behavior);
        // 找到一个匹配的处理项
        if (key != null && targets4list.containsKey(key)) {
            try {
                return invokeMethod(targets4list.get(key), request, response);
            } catch (Exception ex) {
                logger.error("调用异常", ex);
            }
        }

        return super.doRESTList(request, response);
    }

    @Override
    protected Result doRESTPut(HttpServletRequest request,
            HttpServletResponse response) {
        // 调用目标方法
        String target = request.getParameter("target");
        String behavior = request.getParameter("behavior");
        // Same lookup as doRESTGet, against the PUT map.
        String key = target
                + (StringUtil.isNullOrEmpty(behavior) ? "" : behavior);
        // 找到一个匹配的处理项
        if (key != null && targets4put.containsKey(key)) {
            try {
                return invokeMethod(targets4put.get(key), request, response);
            } catch (Exception ex) {
                logger.error("调用异常", ex);
            }
        }

        return super.doRESTPut(request, response);
    }

    @Override
    protected Result doRESTRemove(HttpServletRequest request,
            HttpServletResponse response) {
        // 调用目标方法
        String target = request.getParameter("target");
        String behavior = request.getParameter("behavior");
        // Same lookup as doRESTGet, against the REMOVE map.
        String key = target
                + (StringUtil.isNullOrEmpty(behavior) ? "" : behavior);
        // 找到一个匹配的处理项
        if (key != null && targets4remove.containsKey(key)) {
            try {
                return invokeMethod(targets4remove.get(key), request, response);
            } catch (Exception ex) {
                logger.error("调用异常", ex);
            }
        }

        return super.doRESTRemove(request, response);
    }

    @Override
    protected Result doUnkwonRESTRequest(String verbName,
            HttpServletRequest request, HttpServletResponse response) {
        // 调用目标方法
        String target = request.getParameter("target");
        String behavior = request.getParameter("behavior");
        // The lookup ignores verbName, so every unrecognised verb shares one map; verbName is only
        // passed on to the superclass.
        String key = target
                + (StringUtil.isNullOrEmpty(behavior) ? "" : behavior);
        // 找到一个匹配的处理项
        if (key != null && targets4unknow.containsKey(key)) {
            try {
                return invokeMethod(targets4unknow.get(key), request, response);
            } catch (Exception ex) {
                logger.error("调用异常", ex);
            }
        }

        return super.doUnkwonRESTRequest(verbName, request, response);
    }

}
