/*
 * Runs submitted jobs on two fixed thread pools through a singleton: one pool for IEmergencyJob
 * instances and one for all other jobs. addJob records each job in a shared list and wraps it in a
 * JobExecutor. The executor calls doJob repeatedly until the job reports done or fails too often,
 * then removes it from the list. Pools can be resized at runtime by shutting the old pool down and
 * replacing it.
 */
package com.jalrelia.util.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 任务管理，以线程池的形式运行普通和重要任务。 内部应为单例模式
 *
 */
public class JobsManagement {
	private final static int DEFAULT_WAITING_TERMINATION = 3;
	private final static int DEFAULT_THREAD_POOL_SIZE = 50;
	/**
	 * A job is dropped when its fifth ordinary exception is caught, counted across all its
	 * attempts.
	 */
	private final static int FAILURE_CHANCE = 5;

	/**
	 * Volatile because setPoolSize swaps it under a lock while shutdown reads it without one.
	 */
	private volatile ExecutorService threadPool;
	private ExecutorService emergencyThreadPool;

	// TODO 如果工作队列有较大变化，性能受影响，需优化
	private List<IJob> jobs = new CopyOnWriteArrayList<IJob>();

	private AtomicInteger jobCountUp = new AtomicInteger();

	private Logger logger = Logger.getLogger(JobsManagement.class);

	/**
	 * Job执行包装，防止非预期运行时异常导致工作队列泄漏进一步导致无法新建工作（（实际上底层会新建另外一个新的工作线程代替）
	 *
	 */
	class JobExecutor implements Runnable {
		private IJob job = null;
		/**
		 * Counts only Exception subclasses other than NullPointerException; a NullPointerException
		 * or any other Throwable ends the job at once.
		 */
		private AtomicInteger failureTimes = new AtomicInteger(0);

		/**
		 * 构造JobExecutor
		 * 
		 * @param job
		 *            需要执行的工作
		 */
		public JobExecutor(IJob job) {
			this.job = job;
		}

		@Override
		public void run() {
			logger.debug("executing job");
			// The job is called again and again until isDone is true, so each job holds one pool
			// thread until it ends; with 50 threads, a 51st unfinished normal job waits in the
			// queue.
			while (true) {
				if (null == job || job.isDone()) {
					break;
				}
				try {
					job.doJob();
				} catch (NullPointerException ex) {
					logger.error("任务中出现空异常，任务被终止", ex);
					break;
				} catch (Exception ex) {
					logger.error("执行任务失败", ex);
					if (failureTimes.addAndGet(1) >= FAILURE_CHANCE) {
						logger.error("超出错误最大次数，该任务将被终止。");
						break;
					}
				} catch (Throwable ex) {
					logger.error("任务中出现异常，任务被终止", ex);
					break;
				} finally {
					// Checked after every attempt, including failed ones, so a job that is done
					// after throwing gets no further doJob call.
					if (job.isDone()) {
						logger.debug("任务执行完毕");
						break;
					}
				}
			}
			// Runs on every exit from the loop, so the list shrinks whether a job finished or was
			// abandoned.
			jobs.remove(job);
		}

	}

	/**
	 * 单例实现
	 * 
	 */
	private static class SingletonHolder {
		private static final JobsManagement INSTANCE = new JobsManagement();
	}

	private JobsManagement() {
		threadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE, new JobsThreadFactory("jobs"));
		emergencyThreadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE, new JobsThreadFactory("emgergency"));
	}

	/**
	 * 获取工作管理实例
	 * 
	 * @return 工作管理实例
	 */
	public static JobsManagement getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 添加任务
	 * 
	 * @param job
	 *            任务
	 */
	public synchronized void addJob(IJob job) {
		// The counter and list are updated before submission; sharing the lock with setPoolSize
		// means the job reaches either the old pool before its shutdown or the new pool.
		jobCountUp.addAndGet(1);
		jobs.add(job);
		logger.info("add job to job list," + job);
		JobExecutor executor = new JobExecutor(job);
		logger.info("ready to executing job," + job);
		if (job instanceof IEmergencyJob) {
			emergencyThreadPool.execute(executor);
			logger.info("executing emergency job has been lanch," + job);
		} else {
			threadPool.execute(executor);
			logger.info("executing job has been lanch," + job);
		}
	}

	/**
	 * 批量添加任务
	 * 
	 * @param jobs
	 *            任务数据
	 */
	public void addJobs(IJob[] jobs) {
		for (IJob job : jobs) {
			this.addJob(job);
		}
	}

	/**
	 * 设置普通工作工作线程池大小
	 * 
	 * @param newSize
	 *            池大小
	 * @throws Exception
	 *             异常
	 */
	public void setPoolSize(int newSize) throws Exception {
		ExecutorService oldPool;
		// 原线程池中运行和排队的任务执行完毕，新任务交给新线程池
		synchronized (this) {
			oldPool = threadPool;
			oldPool.shutdown();
			threadPool = Executors.newFixedThreadPool(newSize);
		}
		// The wait happens outside the lock so that new jobs can go to the new pool meanwhile;
		// after 3 seconds the old threads keep running untracked.
		oldPool.awaitTermination(DEFAULT_WAITING_TERMINATION, TimeUnit.SECONDS);
		if (!oldPool.isTerminated()) {
			logger.warn("等待线程池结束失败，将放弃之前管理的线程");
		}
	}

	/**
	 * 设置紧急任务工作线程池大小
	 * 
	 * @param newSize
	 *            池大小
	 * @throws Exception
	 *             异常
	 */
	public void setEmergencyPoolSize(int newSize) throws Exception {
		// Unlike setPoolSize, the old pool is awaited for up to 3 seconds before the replacement
		// pool is created.
		emergencyThreadPool.shutdown();
		emergencyThreadPool.awaitTermination(DEFAULT_WAITING_TERMINATION, TimeUnit.SECONDS);
		if (!emergencyThreadPool.isTerminated()) {
			logger.warn("等待紧急线程池结束失败，将放弃之前管理的线程");
		}
		emergencyThreadPool = Executors.newFixedThreadPool(newSize);
	}

	/**
	 * 结束工作
	 */
	public void shutdown() {
		threadPool.shutdown();
		try {
			if (!threadPool.awaitTermination(DEFAULT_WAITING_TERMINATION, TimeUnit.SECONDS)) {
				// shutdownNow interrupts running jobs and returns the queued ones that never
				// started, and their count is logged.
				List<Runnable> droppedTasks = threadPool.shutdownNow();
				logger.warn("Executor did not terminate in the specified time.");
				logger.warn("Executor was abruptly shut down. " + droppedTasks.size() + " tasks will not be executed.");
			}
		} catch (Exception ex) {
			logger.error("等待终止NormalJobs异常", ex);
		}
		emergencyThreadPool.shutdown();
		try {
			if (!emergencyThreadPool.awaitTermination(DEFAULT_WAITING_TERMINATION, TimeUnit.SECONDS)) {
				List<Runnable> droppedTasks = emergencyThreadPool.shutdownNow();
				logger.warn("Executor did not terminate in the specified time.");
				logger.warn("Executor was abruptly shut down. " + droppedTasks.size() + " tasks will not be executed.");
			}
		} catch (Exception ex) {
			logger.error("等待终止EmergencyJobs异常", ex);
		}
	}

	/**
	 * 打开整个程序之后添加任务的数量
	 * 
	 * @return 添加任务的数量
	 */
	public int jobCountWhenUp() {
		return jobCountUp.get();
	}

	/**
	 * 队列中的任务数量
	 * 
	 * @return 队列中的任务数量
	 */
	public int jobCountInQueue() {
		// Includes running jobs as well as waiting ones, because executors remove a job only when
		// it ends.
		return jobs.size();
	}

	/**
	 * 列出队列中的任务
	 * 
	 * @return 队列中的任务
	 */
	public String listJobsInQueue() {
		StringBuilder sb = new StringBuilder();
		// Iterates a snapshot of the copy-on-write list, so jobs finishing meanwhile cause no
		// ConcurrentModificationException.
		for (IJob job : jobs) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(job);
		}
		return sb.toString();
	}

}
