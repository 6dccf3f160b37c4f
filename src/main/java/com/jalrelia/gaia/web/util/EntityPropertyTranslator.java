/*
 * Turns stored codes into dictionary display names, either from a bean property through translate
 * or from a named dictionary through lookup. The two differ on failure: translate logs a warning
 * and returns null, while lookup falls back to the keyword itself.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.dal.codeset.Dictionary;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.entities.ICodeData;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * 用于根据配置将对象属性转义为相应的字典值
 * 列表中需要转义的字段，可使用该对象进行转义
 *
 */
public class EntityPropertyTranslator {
	private static final Logger logger = Logger.getLogger(EntityPropertyTranslator.class);
	private DictionaryManager dictionaryManager;
	
	public EntityPropertyTranslator(DictionaryManager dictionaryManager) {
		this.dictionaryManager = dictionaryManager;
	}
	
	/**
	 * 转义属性值
	 * @param obj 要转义数据对象
	 * @param propName 要转义属性名称
	 * @param dictionary 转义字典
	 * @return 经转义后的字典值
	 */
	public String translate(Object obj, String propName, Dictionary dictionary) {
		// A null object, an unreadable or null property, or an unknown code is raised as an
		// exception only so it can be logged at warn level and turned into a null return.
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("字典名称:"+ dictionary.getName());
			}
			if(obj == null)
				throw new Exception("obj is null");
			// BeanUtils returns the property as a string, so codes are matched by their string
			// form; e.g. an Integer 2 is looked up as "2".
			String value = BeanUtils.getProperty(obj, propName);
			if(value == null)
				throw new Exception("value is null");

			if(logger.isDebugEnabled())
				logger.debug("要翻译的值:" +value);

		
			ICodeData cd = dictionary.lookup(value);
			if(cd==null) {
				throw new Exception("查询无果");
			}
			return cd.getName();
		} catch (Exception ex) {
			logger.warn("翻译失败，propName="+ propName, ex);
		}

		return null;
	}
	
	/**
	 * 
	 * @param dictionaryName 字典名称
	 * @param keyword 要查询的编码
	 * @return 编码对应的名称
	 * @throws Exception 执行查询时产生的异常
	 */
	public String lookup(String dictionaryName, String keyword) throws Exception {
		// If the dictionary is missing or the code has no entry, the keyword is returned
		// unchanged; e.g. code "X9" with no entry yields "X9".
		Dictionary dict = dictionaryManager.getDictionary(dictionaryName, true);
		ICodeData cd = null;
		if(dict != null) {
			cd = dict.lookup(keyword);
		}
		return cd != null ? cd.getName(): keyword;
	}
	
}
