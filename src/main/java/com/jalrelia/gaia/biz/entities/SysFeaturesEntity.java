/*
 * Holds one feature record (module, category, name, code, expression and flags) and can resolve
 * ${...} placeholders in its expression against a map of variables. parseExpression writes its
 * result into parsedExpression, which getParsedExpression then returns, so parseExpression must
 * run before the parsed text is read.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Map;

import org.apache.commons.beanutils.BeanMap;

/**
 *
 * 说明：
 * 	TSysFeatures的实体对象
 */

public class SysFeaturesEntity extends GAIAEntity{

	public final String CATEGORY_FILTER = "filter";
	public final String CATEGORY_ACTION = "action";
	public final String CATEGORY_MENU = "menu";

	private String module;

	private String category;

	private String name;

	private String code;

	private String expression;

	private boolean enabled;

	private String parsedExpression;
	
	private String remark;
	
	private String belongs;
	
	private String pluginId; //插件Id
	
	

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Replaces each ${name} with variables.get(name), and each ${var.prop} with that property of
	 * the bean stored under var, read through a BeanMap. Null values become empty text, and
	 * unknown names or properties stay as written. If the expression is null or holds no ${,
	 * parsedExpression is left as it was.
	 */
	public void parseExpression(Map<String,Object> variables){
		if(expression == null || expression.indexOf("${")== -1) return ; //表达式为空或不含变量

		String parsed = expression;
		int index = parsed.indexOf("${");
		BeanMap beanMap = new BeanMap();
		while(index!=-1){
			// Only the first two dot-separated parts are used, so ${a.b.c} reads property b of a
			// and replaces the whole ${a.b.c}.
			String vName = parsed.substring(index+2, parsed.indexOf("}", index));
			String[] pNames = vName.split("\\.");
			if(pNames.length > 1){
				if(variables.containsKey(pNames[0])){
					beanMap.setBean(variables.get(pNames[0]));
					if(beanMap.containsKey(pNames[1])){
						Object oValue = beanMap.get(pNames[1]);
						// String.replace swaps every occurrence of the same placeholder at once,
						// not only the one at index.
						parsed = parsed.replace(String.format("${%s}", vName),oValue!=null? oValue.toString():"");
					}
				}
			}else{
				if(variables.containsKey(vName))
					parsed = parsed.replace(String.format("${%s}", vName),variables.get(vName)!=null?variables.get(vName).toString():"");
			}
			// An unreplaced placeholder is skipped by searching from index+1. After a replacement
			// the search restarts at index, so a ${ inside a substituted value is expanded too.
			// Example: a=${x} with x=5 gives a=5; with x absent it stays a=${x}.
			index = parsed.indexOf("${", parsed.startsWith(String.format("${%s}", vName), index) ? index+1 : index); //已替换时从替换值处继续
		}
		parsedExpression = parsed;
	}

	public String getParsedExpression(){
		return this.parsedExpression;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the belongs
	 */
	public String getBelongs() {
		return belongs;
	}

	/**
	 * @param belongs the belongs to set
	 */
	public void setBelongs(String belongs) {
		this.belongs = belongs;
	}

	/**
	 * @return the pluginId
	 */
	public String getPluginId() {
		return pluginId;
	}

	/**
	 * @param pluginId the pluginId to set
	 */
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

}
