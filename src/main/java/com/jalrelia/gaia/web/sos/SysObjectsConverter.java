/*
 * Produces a per-user copy of a system object definition, computing its flags from EL expressions
 * in JSON settings: visible and read-only on properties, hidden and disabled on queries. The
 * constructor prepares one EL context holding the login user as currentUser, plus the
 * PermissionUtils checks userOwnsFeatures and userOwnsOneOf. convert copies the object and passes
 * each property and query of the copy through convertProp and convertQuery, which rewrite those
 * flags in place. A failure on one item is logged and skips that item's remaining flags without
 * stopping the rest.
 */
package com.jalrelia.gaia.web.sos;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.util.StringUtil;

import de.odysseus.el.util.SimpleContext;

import java.util.HashMap;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import org.apache.log4j.Logger;

/**
 * 系统对象的语义转换。
 * 
 */
public class SysObjectsConverter {

    private final Logger logger =
            Logger.getLogger(SysObjectsConverter.class);

    private final SysUsersEntity currentUser;

    private final ExpressionFactory elFactory =
            ExpressionFactory.newInstance();

    private final SimpleContext elContext = new SimpleContext();

    /** 防止设置重复设置readonly、visible属性，进而克隆对象 */
    private SysObjectsEntity clone = null;

    /**
     * SysObjectsConverter
     * 
     * @param loginUser 登录用户。
     * @throws Exception 发生异常
     */
    public SysObjectsConverter(SysUsersEntity loginUser)
            throws Exception {

        currentUser = loginUser;
        // Bound once per converter, so every expression this instance evaluates sees the same
        // user.
        elContext.setVariable("currentUser", elFactory.createValueExpression(
            currentUser, SysUsersEntity.class));

        /* 设置用户是否拥有某个权限的方法到上下文 */
        elContext.setFunction("", "userOwnsFeatures",
            PermissionUtils.class.getMethod("userOwnsFeatures", String.class,
                String.class));

        elContext.setFunction("", "userOwnsOneOf",
            PermissionUtils.class.getMethod("userOwnsOneOf", String.class,
                String.class));
    }

    /**
     * 转换系统对象。
     * 
     * @param soe SysObjectsEntity
     * @return     SysObjectsEntity
     * @throws Exception 发生异常
     */
    public SysObjectsEntity convert(SysObjectsEntity soe) throws Exception {

        // Flags are rewritten on the object returned by soe.copy(), and that copy is what convert
        // returns. The clone field also lets the error logs in convertProp and convertQuery name
        // the object code.
        clone = soe.copy();

        for (SysObjectPropsEntity prop : clone.getProperties()) {
            this.convertProp(prop);
        }

        for (SysObjectQueryEntity query : clone.getQueries()) {
            this.convertQuery(query);
        }

        return clone;
    }

    /**
     * 转换系统对象属性中的表达式。
     * 
     * @param prop SysObjectPropsEntity。
     */
    private void convertProp(SysObjectPropsEntity prop) {

        // 没有任何配置参数，不需要转换。
        if (StringUtil.isNullOrEmpty(prop.getControlParams())) {

            return;
        }

        try {

            // controlParams must parse as a JSON object; its "visible" and "readonly" entries are
            // EL expressions expected to yield a Boolean.
            @SuppressWarnings("unchecked")
            Map<String, String> params =
                    (Map<String, String>) JSONUtil
                        .fromJSON(prop.getControlParams(), HashMap.class);

            // visible and readonly share one try block, so if the visible expression fails,
            // readonly is not evaluated for this property.
            if (params.containsKey("visible")) {

                String visibleExpression = params.get("visible");

                // An absent or empty expression leaves the property's current visibility as it is.
                if (StringUtil.isNullOrEmpty(visibleExpression)) {
                    // 不需要转换
                } else {
                    // 设置此项属性的可见性

                    ValueExpression el =
                            elFactory.createValueExpression(elContext,
                                visibleExpression, Boolean.class);

                    // With expected type Boolean, EL coerces the result, so the literal text
                    // "true" without "${" evaluates to true.
                    boolean exprValue =
                            (Boolean) el.getValue(elContext);

                    if (logger.isDebugEnabled()) {
                        logger.debug("visibleExpression: "
                                + visibleExpression + " == " + exprValue);
                    }

                    prop.setVisible(exprValue);
                }

            }

            // Evaluated after visible; if this expression fails, a visibility already set on the
            // property stays.
            if (params.containsKey("readonly")) {

                String readonlyExpression = params.get("readonly");

                if (StringUtil.isNullOrEmpty(readonlyExpression)) {
                    // 不需要转换
                } else {
                    // 设置此项属性的可编辑性

                    ValueExpression el =
                            elFactory.createValueExpression(elContext,
                                readonlyExpression, Boolean.class);

                    boolean exprValue =
                            (Boolean) el.getValue(elContext);

                    if (logger.isDebugEnabled()) {
                        logger.debug("readonlyExpression: "
                                + readonlyExpression + " == " + exprValue);
                    }

                    prop.setReadOnly(exprValue);
                }
            }

        } catch (Exception ex) {
            // The full stack trace is logged only when debug is enabled; otherwise one error line
            // naming the object code and property is written.
            if (logger.isDebugEnabled()) {
                logger.debug("转换系统对象属性出错:" + clone.getObjectCode()
                        + ":" + prop, ex);
            } else {
                logger.error("转换系统对象属性出错:" + clone.getObjectCode()
                        + ":" + prop);
            }
        }
    }

    /**
     * 转换系统对象查询属性中的表达式。
     * 
     * @param query SysObjectQueryEntity
     */
    private void convertQuery(SysObjectQueryEntity query) {

        // 没有任何配置参数，不需要转换。
        if (StringUtil.isNullOrEmpty(query.getCtrlArgument())) {

            return;
        }

        try {

            @SuppressWarnings("unchecked")
            Map<String, Object> params =
                    (Map<String, Object>) JSONUtil.fromJSON(query
                        .getCtrlArgument(), HashMap.class);

            // Unlike convertProp there is no empty check here, so every present "hidden" entry is
            // evaluated.
            if (params.containsKey("hidden")) {

                // Values are read through toString, so a JSON boolean true becomes the text "true"
                // and evaluates to true.
                String hiddeExpression = params.get("hidden")
                        .toString();

                if (logger.isDebugEnabled()) {
                    logger.debug("hiddeExpression:" + hiddeExpression);
                }

                ValueExpression el =
                        elFactory.createValueExpression(elContext,
                            hiddeExpression, Boolean.class);

                query.setHidden((Boolean) el.getValue(elContext));

            }

            // Shares the try block with hidden, so a failure there leaves disabled unevaluated.
            if (params.containsKey("disabled")) {

                String disabledExpression = params.get("disabled")
                        .toString();

                if (logger.isDebugEnabled()) {
                    logger.debug("disabledExpression:"
                            + disabledExpression);
                }

                ValueExpression el =
                        elFactory.createValueExpression(elContext,
                            disabledExpression, Boolean.class);

                query.setDisabled((Boolean) el.getValue(elContext));
            }

        } catch (Exception ex) {
            // Same logging rule as convertProp; the query keeps whatever flags were already set
            // before the failure.
            if (logger.isDebugEnabled()) {
                logger.debug("转换系统对象查询属性出错:"
                        + clone.getObjectCode() + ":" + query, ex);
            } else {
                logger.error("转换系统对象查询属性出错:"
                        + clone.getObjectCode() + ":" + query);
            }
        }
    }

}
