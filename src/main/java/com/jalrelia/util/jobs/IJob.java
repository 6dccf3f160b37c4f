package com.jalrelia.util.jobs;

/**
 * 任务，由JobsManagement在线程池中反复执行doJob，直到isDone返回true
 *
 */
public interface IJob {
	/**
	 * 执行任务（一轮）
	 * 
	 * @throws Exception
	 *             执行失败，连续失败超过一定次数后任务被终止
	 */
	void doJob() throws Exception;

	/**
	 * 任务是否已完成
	 * 
	 * @return 完成时返回true
	 */
	boolean isDone();
}
