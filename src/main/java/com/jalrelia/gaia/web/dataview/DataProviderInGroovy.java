/*
 * Evaluates the Groovy script stored as a system object's definition and returns whatever the
 * script yields. An unknown object code raises an exception, and the script sees objectCode,
 * request and soe as bound variables.
 */
package com.jalrelia.gaia.web.dataview;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.sos.SystemObjectHelper;

import groovy.lang.GroovyShell;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DataProviderInGroovy implements IDataProvider {

	private static final Logger logger = Logger.getLogger(DataProviderInGroovy.class);
	
	@Override
	public Object queryData(String objectCode, HttpServletRequest request) throws Exception {
		
		SysObjectsEntity soe = SystemObjectHelper.getSysObjectsByObjectCode(objectCode);
		if (null == soe) {
			throw new Exception("指定的系统对象，不存在！：" + objectCode);
		}
		String script = soe.getObjectDefine();
		logger.debug("-------------------准备执行脚本：---------------------");
		logger.debug(script);
		// A new shell on each call gives every evaluation its own variable binding.
		GroovyShell shell = new GroovyShell();
		shell.setVariable("objectCode", objectCode);
		shell.setVariable("request", request);
		shell.setVariable("soe", soe);
		return shell.evaluate(script);
	}

}
