/*
 * Process-wide singleton that tracks failed logins per account through
 * SysAuthFailedWarningLineService. The allowed number of failures is read once, from the
 * auth.failed.chance environment variable, when the instance is first used. addToLine records a
 * failure, isWarningOverload compares the recorded count with the limit, and clearWarningLine
 * resets the account. Service errors are logged: a failed read counts as overloaded, and a failed
 * write is swallowed.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.entities.SysEnvironmentsEntity;
import com.jalrelia.gaia.biz.services.SysAuthFailedWarningLineService;
import com.jalrelia.gaia.biz.services.SysEnvironmentsService;

import org.apache.log4j.Logger;

/**
 * 非法登录警戒线
 */
public class IllegalAuthWarningLine {
	/**
	 * Public and non-final, so changing it before the singleton is first created changes the
	 * fallback limit.
	 */
	public static int DEFAULT_CHANCE = 3;
	private final static Logger logger = Logger.getLogger(IllegalAuthWarningLine.class);
	private int timeToKill = DEFAULT_CHANCE;
	
	private IllegalAuthWarningLine() {
		try {
			SysEnvironmentsEntity see = SysEnvironmentsService.getInstance().getSysEnvironment("auth.failed.chance");
			if(null == see) {
				throw new Exception("变量auth.failed.chance未定义");
			}
			
			// A missing variable or a non-numeric value keeps the limit at DEFAULT_CHANCE; e.g.
			// "abc" throws NumberFormatException, which is logged below.
			timeToKill = Integer.valueOf(see.getVarValue());
		}
		catch(Exception ex) {
			logger.error("获取环境变量：auth.failed.chance失败，将采用默认值："+ DEFAULT_CHANCE, ex);
		}
	}
	
	/**
	 * Holder idiom: class initialization creates the instance lazily and only once, on the first
	 * getInstance call, so later changes to the environment variable are not picked up.
	 */
	private static class SingletonHolder {
		private static final IllegalAuthWarningLine INSTANCE = new IllegalAuthWarningLine();
	}
	
	public static IllegalAuthWarningLine getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * 将账号加入警戒线
	 * @param account 要加入的账号
	 */
	public void addToLine(String account, String clientIpAddr) {
		try {
			SysAuthFailedWarningLineService.getInstance().addAccountToWarningLine(account, clientIpAddr);
		}catch(Exception ex) {
			logger.error("将账号："+account+"加入警戒线失败", ex);
		}
	}
	
	/**
	 * 获取当前阶段账号的警戒次数
	 * @param account 待获取警戒次数的账号
	 * @return 当前阶段账号的警戒线记录数
	 */
	public int getWarningCount(String account) {
		try {
			return SysAuthFailedWarningLineService.getInstance().getAccontWarningCount(account);
		} catch (Exception ex) {
			logger.error("获取警戒线越线记录失败，账号："+account, ex);
			// Returning MAX_VALUE makes isWarningOverload return true for any limit whenever the
			// count cannot be read.
			return Integer.MAX_VALUE;
		}
	}
	/**
	 * 检查指定账号的警戒钱急速是否已达到上限
	 * @param account 待检查的账号
	 * @return 未超过上限时，返回false。超过上限时，返回true
	 */
	public boolean isWarningOverload(String account) {
		int warningCount = getWarningCount(account);
		
		// With a limit of 3, the third recorded failure already counts as overloaded; a limit of 0
		// or less makes every account overloaded.
		return warningCount >= timeToKill;
	}
	
	/**
	 * 将账号从警戒线中清除
	 * @param account 待清除的账号
	 */
	public void clearWarningLine(String account) {
		try {
			SysAuthFailedWarningLineService.getInstance().clearAccountWarningLines(account);
		} catch (Exception ex) {
			logger.error("从警戒线清除账号："+account+"失败信息出错", ex);
		}
	}
}
