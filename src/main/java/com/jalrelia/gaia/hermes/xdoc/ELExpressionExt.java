/*
 * Filters or joins the elements of a list or array by evaluating a JUEL expression once per
 * element, with the element bound to the EL variable this. The generic entry points accept an
 * ArrayList or an object array. Lists are converted to arrays and sent back through the same
 * dispatch, so the array methods do the evaluation. Each array call builds its own factory and
 * context.
 */
package com.jalrelia.gaia.hermes.xdoc;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

public class ELExpressionExt {

    public static Object[] filter(Object objs, String expression) throws Exception {
        if (objs != null){
            if (objs instanceof ArrayList){
                return filterList((ArrayList) objs, expression);
            } else if (objs.getClass().isArray()){
                return filterArray((Object[]) objs, expression);
            }
        } 
        // Null input and any other type, including lists that are not ArrayList, give an empty
        // array rather than null.
        return new Object[0];
    }

    public static Object[] filterList(ArrayList objs, String expression) throws Exception {
        // Converting to Object[] makes the second pass through filter reach filterArray.
        return filter(objs.toArray(new Object[0]), expression);
    }

    public static Object[] filterArray(Object[] objs, String expression){
        List<Object> filtered = new ArrayList<Object>();
        
         
        ExpressionFactory factory = new ExpressionFactoryImpl();
        SimpleContext context = new SimpleContext();
        // Filter conditions are always wrapped, so they must be given without ${ } delimiters,
        // unlike in expand.
        String finalExpr = "${" + expression + "}";
         
        // each element is bound to the EL variable "this" before evaluating the condition
        Arrays.asList(objs).forEach(new Consumer<Object>(){
            @Override
            public void accept(Object obj){
                // Null elements are skipped and never appear in the result.
                if (obj!= null){
                    context.setVariable("this", factory.createValueExpression(obj, obj.getClass()));
                    // The expression is built again for each element because EL resolves variables
                    // when the expression is created.
                    ValueExpression expr = factory.createValueExpression(context, finalExpr, Boolean.class);
                
                    if ((Boolean) expr.getValue(context)){
                        filtered.add(obj);
                    } 
                }
            } 
        });
        
        return filtered.toArray(new Object[0]);
    }

    public static String expand(Object objs, String expression, String separator) throws Exception {
        if (objs != null){
            if (objs instanceof ArrayList){
                return expandList((ArrayList) objs, expression, separator);
            } else if (objs.getClass().isArray()){
                return expandArray((Object[]) objs, expression, separator);
            }
        }
        // A value that is neither an ArrayList nor an array is rendered with toString, and null
        // becomes an empty string.
        return objs!=null?objs.toString():"";
    }

    public static String expandList(ArrayList objs, String expression, String separator) throws Exception {
        return expand(objs.toArray(new Object[0]), expression, separator);
    }

    public static String expandArray(Object[] objs, String expression, String separator) throws Exception {
        ExpressionFactory factory = new ExpressionFactoryImpl();
        SimpleContext context = new SimpleContext();
        StringBuffer sb = new StringBuffer();

        for (int i=0;i<objs.length;i++){
            Object obj = objs[i];
            // Both forms are accepted: name becomes ${name}, while ${name} is left unchanged.
            String finalExpr = expression.startsWith("${") ? expression:"${" + expression + "}";
            
            // Null elements are bound with type Object, so they still produce an entry in the
            // output.
            context.setVariable("this", factory.createValueExpression(obj, obj!=null?obj.getClass():Object.class));
            ValueExpression expr = factory.createValueExpression(context, finalExpr, Object.class);
            Object value = expr.getValue(context);
            sb.append((value != null) ? value.toString():"");
            // The separator goes only between entries, so a, b, c joined with ", " gives "a, b,
            // c".
            if (i+1 < objs.length) sb.append(separator);
        }
        
        return sb.toString();
    }

}
