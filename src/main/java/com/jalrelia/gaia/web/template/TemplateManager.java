/*
 * Process-wide singleton holding one concurrent map from keys to path strings, used both for
 * template names and for namespace roots stored under namespace + ".template.root". Both kinds
 * share one key space, and absent keys give null.
 */
package com.jalrelia.gaia.web.template;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 模板管理器
 * 用来管理名称与物理地址的映射
 */
public class TemplateManager {

	private final static Logger logger = Logger.getLogger(TemplateManager.class);
	private TemplateManager(){
	}
	
	/**
	 * The instance is created when getInstance first loads this holder, and JVM class
	 * initialization makes it a single instance.
	 */
	private static class SingletonHolder {
		private final static TemplateManager INSTANCE = new TemplateManager();
	}
	
	private Map<String,String> _templatePath=new ConcurrentHashMap<String,String>();
	
	public static TemplateManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * @param templateRoot 模板保存的目录
	 */
	public void setTemplateRoot(String namespace,String templateRoot){
		// For example, namespace "report" gives the key "report.template.root", and a null
		// namespace gives "null.template.root".
		String key=namespace+".template.root";
		_templatePath.put(key, templateRoot);
	}
	
	public String getTemplateRoot(String namespace){
		String key=namespace+".template.root";
		if(_templatePath.containsKey(key))
			return _templatePath.get(key);
		return null;
	}
	
	/**
	 * 根据模板名称获取物理模板文件的路径，未登记时返回null
	 */
	public String getTemplatePath(String templateName){
		if(_templatePath.containsKey(templateName)){
			return _templatePath.get(templateName);
		}
		logger.warn(templateName+"，尚未登记");
		return null;
	}
	
	/**
	 * 注册一个模板。
	 * @param templateName 模板名称
	 * @param templatePath 模板文件的物理绝对地址。
	 */
	public void registerTemplate(String templateName,String templatePath){
		// A duplicate gets a warning and is then replaced. ConcurrentHashMap rejects nulls, so a
		// null name or path throws NullPointerException.
		if(_templatePath.containsKey(templateName)){
			logger.warn(templateName+"，将被重复登记");
		}
		_templatePath.put(templateName, templatePath);
	}
}
