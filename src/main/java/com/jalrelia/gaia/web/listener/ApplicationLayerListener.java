/*
 * Runs background jobs configured in the web app's application-layer.properties for the lifetime
 * of the servlet context. On startup it reads the file, starts one daemon JobThread per enabled
 * job and starts a watcher thread that polls the file's modification time every half second; a
 * change stops and joins every running job and then loads the file again. Each JobThread calls its
 * job's routine with a parameter map and waits a per-job number of seconds between runs, either
 * before or after each run. getInstance(), reset(jobId) and report() let other code wake a waiting
 * job early or list every job's state as JSON, and shutdown ends the watcher loop and stops all
 * jobs.
 */
package com.jalrelia.gaia.web.listener;

import com.jalrelia.gaia.web.jobs.IAppJob;
import com.jalrelia.gaia.web.jobs.WebAppJob;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.StringUtil;
import com.jalrelia.util.date.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * servlet initlistener.
 */
public class ApplicationLayerListener implements ServletContextListener {
	private final static Logger logger = Logger.getLogger(ApplicationLayerListener.class);
	/**
	 * Set by the constructor, so getInstance() returns the most recently constructed listener, or
	 * null before any.
	 */
	private static ApplicationLayerListener instance;
	/**
	 * Last path segment of catalina.base, used to pick the per-instance enabled list; null when
	 * the property is absent or empty.
	 */
	private String instanceName = null;
	private Properties props = new Properties();
	/**
	 * Copy-on-write so report(), findJob() and stopAllJobs() can iterate while the watcher thread
	 * rebuilds the list.
	 */
	private List<JobThread> jobs = new CopyOnWriteArrayList<JobThread>();
	private String appLayerSettings = null;
	private Thread fileWatch = null;
	/**
	 * Volatile because contextDestroyed sets it on the container thread while the watcher loop
	 * reads it.
	 */
	private volatile boolean stopToWatch = false;
	private Setting setting = null;
	private ServletContext context = null;

	// -----------------------------------------------------------------------------------------------------
	// FileWatch query thread, load new settings if modified.
	private class FileWatch implements Runnable {
		private File fileToWatch = null;
		/**
		 * Seeded from the file's time at construction, so the first poll does not trigger a
		 * reload.
		 */
		private Long lastModified = new Long(0);
		private ApplicationLayerListener listener;

		public FileWatch(ApplicationLayerListener listener, File file) {
			this.fileToWatch = file;
			this.lastModified = this.fileToWatch.lastModified();
			this.listener = listener;
		}

		@Override
		public void run() {
			while (!stopToWatch) {
				// check modified first
				Long lastModifiedGot = (Long) AccessController.doPrivileged(new PrivilegedAction() {
					@Override
					public Object run() {
						return new Long(new File(appLayerSettings).lastModified());
					}
				});
				// The reload runs on the watcher thread and blocks polling until every old job
				// thread has finished its current routine or delay.
				if (!lastModifiedGot.equals(lastModified)) {
					logger.info("application-layer.properties file changed, load config from: " + fileToWatch);
					listener.stopAllJobs();
					listener.loadApplicationLayer();
					lastModified = lastModifiedGot;
				}
				// sleep half a second.
				try {
					// An interrupt is logged and polling goes on; only stopToWatch ends the loop.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}
		}
	};

	// -----------------------------------------------------------------------------------------------------
	// jobs
	private class JobThread extends Thread {
		/**
		 * Random id per thread, used by reset() and report(); ids change on every reload because
		 * the threads are recreated.
		 */
		private final String jobId = UUID.randomUUID().toString();
		// 是否先延时再执行任务
		private final boolean delayBeforeRoutine;
		private IAppJob job;
		private volatile boolean stopIt;
		private int delay;
		private String jobName;
		private Map parameters;
		private Date lastExecutionTime;
		private int delayCounter = 0;
		private AtomicBoolean delayBreak = new AtomicBoolean(false);
		private AtomicBoolean delaying = new AtomicBoolean(false);

		public JobThread(IAppJob job, int delay, String jobName, Map parameters) {
			// Only the exact string "true" enables waiting before each run; a missing key or any
			// other value runs first and waits afterwards.
			delayBeforeRoutine = parameters.containsKey("delayBeforeRoutine") && "true".equals(parameters.get("delayBeforeRoutine"));
			this.job = job;
			this.stopIt = false;
			// Delay is in seconds; zero or negative falls back to 60.
			this.delay = delay > 0 ? delay : 60;
			this.jobName = jobName;
			this.parameters = parameters;
			this.setName(jobName);
			this.setDaemon(true);
		}

		@Override
		public void run() {
			logger.debug("job:'" + this.jobName + "' will delay for " + delay + " seconds.");
			while (!stopIt) {
				try {
					if (delayBeforeRoutine) {
						doDelay();
						if (stopIt)
							break;
					}
					lastExecutionTime = new Date();
					// A false result is only logged and the loop carries on.
					if (!job.routine(parameters))
						logger.warn(String.format("%s, 执行任务失败", jobName));
					if (!delayBeforeRoutine) {
						doDelay();
					}
				} catch (Exception e) {
					// Any exception, including an interrupt during the delay, ends this thread for
					// good; only a reload creates a new one.
					logger.error(jobName + "将被停止", e);
					this.stopIt = true;
				}
			}
			logger.debug(this.jobName + " was stopped.");
		}

		private void doDelay() throws InterruptedException {
			this.delayCounter = 0;
			delayBreak.set(false);
			delaying.set(true);
			// The pre-increment gives delay minus one sleeps: with delay 60 the counter runs 1 to
			// 59, about 59 seconds, and delay 1 does not sleep at all. stopIt and delayBreak are
			// checked after each second, so quit() or reset() takes effect within a second.
			while (++delayCounter < delay && !stopIt) {
				Thread.sleep(1000);
				if (stopIt || delayBreak.get())
					break;
			}
			delaying.set(false);
		}

		/**
		 * set the thread to quit
		 */
		public void quit() {
			this.stopIt = true;
		}

		/**
		 * Only a thread sleeping inside doDelay can be woken; a thread inside routine makes this
		 * throw.
		 */
		public void reset() throws Exception {
			if (logger.isDebugEnabled())
				logger.debug("重启任务:" + jobName);
			if (delaying.get())
				delayBreak.set(true);
			else
				throw new Exception(String.format("任务(%s)不处于delay状态无法重启", jobName));
		}

		public Map<String, String> report() {
			// Seconds left in the current wait; for example delay 60 with counter 20 gives 40.
			int remindInSec = delay - delayCounter;
			Calendar calendar = Calendar.getInstance();
			// Next run is estimated as last run plus delay, without the routine's own run time;
			// for example a last run at 10:00:00 with delay 60 gives 10:01:00.
			calendar.setTime(lastExecutionTime != null ? lastExecutionTime : new Date(System.currentTimeMillis() - delayCounter * 1000L)); // 尚未执行（delayBeforeRoutine）时以开始等待的时间计
			calendar.add(Calendar.SECOND, delay);
			Map<String, String> report = new HashMap<String, String>();
			report.put("名称", jobName);
			report.put("频率", String.format("%d", delay));
			// Stopped when stopIt is set, waiting while inside doDelay, otherwise running.
			report.put("状态", stopIt ? "停止" : delaying.get() ? "等待" : "运行");
			report.put("最近执行时间", DateUtil.formatAsLongDateTime(lastExecutionTime));
			report.put("倒计时", String.format("%d", remindInSec));
			report.put("下次执行时间", DateUtil.formatAsLongDateTime(calendar.getTime()));
			report.put("jobId", jobId);
			return report;
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// constructors
	public static ApplicationLayerListener getInstance() {
		return instance;
	}

	public ApplicationLayerListener() {
		// For example a base path ending in tomcat-a gives the instance name tomcat-a.
		String catalinaBase = System.getProperty("catalina.base");
		if (!StringUtil.isNullOrEmpty(catalinaBase)) {
			logger.debug("catalinaBase: " + catalinaBase);
			instanceName = catalinaBase.substring(catalinaBase.lastIndexOf(File.separator) + 1);
		}
		instance = this;
		logger.debug("instance name is:" + instanceName);
	}

	// -----------------------------------------------------------------------------------------------------
	// implimentation for ServletContextListener
	/**
	 * destroy
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Signals the watcher loop to end at its next check; then every job is stopped and joined.
		stopToWatch = true;
		stopAllJobs();
		logger.info("Servlet Context Destroyed");
	}

	/**
	 * initialize the servlet.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
		appLayerSettings = event.getServletContext().getRealPath("/WEB-INF/application-layer.properties");
		setting = (Setting) event.getServletContext().getAttribute("app.setting");
		File file = new File(appLayerSettings);
		// Without the file no watcher is started, so a file added later is not picked up.
		if (file.exists()) {
			// The watcher starts before the first load; its recorded time equals the file's
			// current time, so it reloads only on later changes.
			fileWatch = new Thread(new FileWatch(this, new File(appLayerSettings)));
			fileWatch.setDaemon(true);
			fileWatch.start();
			loadApplicationLayer();
		} else {
			logger.warn("自动计划服务配置文件丢失");
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// instance manage methods

	// clear all jobs.
	private void stopAllJobs() {
		// Each thread is told to quit and then joined in turn, so stopping waits for each job's
		// running routine plus up to about a second of delay.
		for (JobThread jobThread : jobs) {
			jobThread.quit();
			try {
				jobThread.join();
			} catch (Exception ex) {
				logger.error("终止任务失败", ex);
			}
		}
		logger.info("清除任务");
		jobs.clear();
	}

	private void loadApplicationLayer() {
		FileInputStream fis = null;
		InputStreamReader reader = null;
		try {
			fis = new FileInputStream(appLayerSettings);
			reader = new InputStreamReader(fis, "UTF-8");
			props.clear();
			props.load(reader);

			// jobs.delay is the default wait in seconds for every job; a missing or non-numeric
			// value gives 5.
			int jobDelay = 5;
			try {
				jobDelay = Integer.parseInt(props.getProperty("jobs.delay"));
			} catch (Exception ex) {
				logger.info("jobs delay time will set to 500ms");
				jobDelay = 5;
			}

			// ---------------------------------------------------------------------
			// 允许的jobs来自三个配置：jobs.enabled、jobs.all.enabled以及当前实例的配置，然后用set去重
			// ---------------------------------------------------------------------
			List<String> enabledJobNames = new ArrayList<>();
			if (!StringUtil.isNullOrEmpty(props.getProperty("jobs.enabled"))) {
				enabledJobNames.addAll(Arrays.asList(props.getProperty("jobs.enabled").split(",")));
			}
			if (!StringUtil.isNullOrEmpty(props.getProperty("jobs.all.enabled"))) {
				enabledJobNames.addAll(Arrays.asList(props.getProperty("jobs.all.enabled").split(",")));
			}
			// The per-instance key embeds the instance name, e.g. jobs.tomcat-a.enabled; it is
			// skipped when no name was found.
			if (!StringUtil.isNullOrEmpty(this.instanceName) && !StringUtil.isNullOrEmpty(props.getProperty("jobs." + this.instanceName + ".enabled"))) {
				enabledJobNames.addAll(Arrays.asList(props.getProperty("jobs." + this.instanceName + ".enabled").split(",")));
			}
			enabledJobNames.replaceAll(String::trim);
			logger.info("enabled app jobs:" + (enabledJobNames.size() > 0 ? StringUtil.join(enabledJobNames.toArray(new String[0]), ",") : "<empty>"));
			// The HashSet drops duplicates, so a name listed in several lists starts once and
			// start order is not the listed order; empty entries such as one from a trailing comma
			// are skipped.
			for (String jobName : new HashSet<>(enabledJobNames)) {
				if (StringUtil.isNullOrEmpty(jobName))
					continue;
				jobName = jobName.trim();
				// get job name/type from props
				String jobDispName = props.getProperty(jobName + ".name", jobName);
				String classNameKey = jobName + ".classname";
				int thisJobDelay = jobDelay;
				try {
					thisJobDelay = Integer.parseInt(props.getProperty(jobName + ".delay"));
				} catch (Exception ex) {
					thisJobDelay = jobDelay;
				}
				Map parameter = new HashMap();
				parameter.put("app.setting", this.setting);
				parameter.put("context", this.context);
				// For example a=1,b,c=2 yields a to 1, b to null and c to 2; for c=2=3 only 2 is
				// kept, and a key named context or app.setting replaces the built-in entry.
				String[] arguments = props.getProperty(jobName + ".parameters", "").split(",");

				for (String argItem : arguments) {
					String[] args = argItem.split("=");
					if (args.length > 0 && !StringUtil.isNullOrEmpty(args[0]))
						parameter.put(args[0], args.length > 1 ? args[1] : null);

				}
				// ---------------------------------------------------------------------
				try {
					// The class needs a public no-argument constructor; a missing class, an
					// unusable constructor or a class that is not an IAppJob only skips this job.
					IAppJob job = (IAppJob) Class.forName(props.getProperty(classNameKey)).newInstance();
					if (job instanceof WebAppJob) {
						((WebAppJob) job).setContext(this.context);
					}
					JobThread jobThread = new JobThread(job, thisJobDelay, jobDispName, parameter);
					jobThread.start();
					jobs.add(jobThread);
				} catch (Exception ex) {
					logger.error("任务启动失败：" + jobName, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("任务列表启动失败", ex);
		} finally {
			// Closing the reader also closes the wrapped stream, so the second close has nothing
			// left to do.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e);
				}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e);
				}
		}
	}

	/**
	 * Linear search by the random id; returns null when no job matches, e.g. after a reload has
	 * renewed the ids.
	 */
	private JobThread findJob(String jobId) {
		for (JobThread jobThread : jobs) {
			if (jobThread.jobId.equals(jobId))
				return jobThread;
		}
		return null;
	}

	/**
	 * Ends the named job's current wait so its routine runs next; throws if the id is unknown or
	 * the job is not waiting.
	 */
	public void reset(String jobId) throws Exception {
		JobThread job = findJob(jobId);
		if (job == null) {
			throw new Exception("Cannot find job with jobId:" + jobId);
		} else {
			job.reset();
		}
	}

	/**
	 * Each job's report map becomes one element of a single JSON array.
	 */
	public String report() {
		List<Map<String, String>> report = new ArrayList<>();
		for (JobThread jobThread : jobs) {
			report.add(jobThread.report());
		}
		return JSONUtil.toJSON(report);
	}
}
