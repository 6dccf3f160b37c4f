/*
 * Creates daemon threads at normal priority for the jobs pool, each named with the prefix and a
 * counter that starts at 1 and is unique within one factory.
 */
package com.jalrelia.util.jobs;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务线程工厂，线程名为“前缀-序号”。
 * 线程为守护线程：JobsManagement.shutdown没有被调用时也不会阻止JVM退出
 *
 */
public class JobsThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	/**
	 * 构造JobsThreadFactory
	 * 
	 * @param prefix
	 *            线程名前缀
	 */
	public JobsThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix + "-" + threadNumber.getAndIncrement());
		thread.setDaemon(true);
		// A new thread inherits the creating thread's priority, so it is reset here.
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
