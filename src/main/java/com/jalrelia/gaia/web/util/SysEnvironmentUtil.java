/*
 * Reads one integer variable through SysEnvironmentsService and falls back to a default that the
 * caller supplies.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.entities.SysEnvironmentsEntity;
import com.jalrelia.gaia.biz.services.SysEnvironmentsService;

import org.apache.log4j.Logger;

/**
 * 系统环境变量（sys_environments）读取工具
 */
public final class SysEnvironmentUtil {

	private static final Logger logger = Logger.getLogger(SysEnvironmentUtil.class);

	private SysEnvironmentUtil() {
	}

	/**
	 * 以int读取环境变量
	 * 
	 * @param varName 变量名
	 * @param defaultValue 变量未定义或值有误时的值
	 */
	public static int getAsInt(String varName, int defaultValue) {
		// Any failure, in the lookup or in parsing, is logged with its stack trace and replaced by
		// defaultValue; the value is trimmed first, so " 30 " gives 30.
		try {
			SysEnvironmentsEntity see = SysEnvironmentsService.getInstance().getSysEnvironment(varName);
			if (see == null || see.getVarValue() == null) {
				return defaultValue;
			}
			return Integer.parseInt(see.getVarValue().trim());
		} catch (Exception ex) {
			logger.warn(String.format("获取环境变量：%s失败，将采用默认值：%d", varName, defaultValue), ex);
			return defaultValue;
		}
	}
}
