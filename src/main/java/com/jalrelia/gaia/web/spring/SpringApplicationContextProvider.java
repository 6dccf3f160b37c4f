/*
 * Holds the Spring ApplicationContext in a static field once Spring calls setApplicationContext on
 * this bean, so code that is not a bean can fetch the beans named "setting" and
 * "dictionaryManager".
 */
package com.jalrelia.gaia.web.spring;

import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.util.Setting;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringApplicationContextProvider implements ApplicationContextAware  {
	private static ApplicationContext context;
	public static ApplicationContext getApplicationContext() {
		return context;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
	
	public static Setting getSetting(){
		// Until Spring has set the context, the field is null and this call throws
		// NullPointerException.
		return (Setting)context.getBean("setting");
	}

	public static DictionaryManager getDictionaryManager() {
		return (DictionaryManager)context.getBean("dictionaryManager");
	}

}
