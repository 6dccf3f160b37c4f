package com.jalrelia.gaia.web.jobs;

import java.util.Map;

/**
 * Web Application Jobs
 * 
 */
public interface IAppJob {
	/**
	 * job执行体
	 * 
	 * @return true if success
	 * @throws Exception
	 *             指示执行任务失败，常导致任务取消
	 */
	public boolean routine(Map parameters) throws Exception;
}
