/*
 * Runs ApplicationLayerListener inside an embedded Jetty servlet context whose resource base is a
 * temporary folder holding WEB-INF/application-layer.properties. CountingJob serves as the job
 * class, and each job's parameters carry a counter name. CountingJob tallies its runs per name in
 * a static map, which the tests poll with waitFor and compare with the listener's JSON report.
 * Each test must call start first, and stop shuts the server down afterwards.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.web.jobs.IAppJob;
import com.jalrelia.gaia.web.listener.ApplicationLayerListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ApplicationLayerListener runs the IAppJob classes named in WEB-INF/application-layer.properties of a small webapp.
 */
public class ApplicationLayerListenerTest {
	/** counts its runs under the parameter "counter" */
	public static class CountingJob implements IAppJob {
		/**
		 * Static and concurrent because the listener creates the job instances and runs them on
		 * its own threads; the map persists across tests, so each test uses its own counter names.
		 */
		static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<String, AtomicInteger>();

		@Override
		public boolean routine(Map parameters) throws Exception {
			// computeIfAbsent creates the counter atomically on a job's first run.
			RUNS.computeIfAbsent((String) parameters.get("counter"), k -> new AtomicInteger()).incrementAndGet();
			return true;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	private ApplicationLayerListener listener;
	private File file;

	private void start(String properties) throws Exception {
		file = new File(folder.newFolder("WEB-INF"), "application-layer.properties");
		write(properties);
		String base = System.getProperty("catalina.base");
		// catalina.base points at a folder named node12 only while the listener is constructed,
		// and is then restored or cleared; the jobs.node12.enabled line in the first test relies
		// on that name.
		System.setProperty("catalina.base", folder.getRoot().getPath() + File.separator + "node12");
		try {
			listener = new ApplicationLayerListener();
		} finally {
			if (base == null) {
				System.clearProperty("catalina.base");
			} else {
				System.setProperty("catalina.base", base);
			}
		}
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(folder.getRoot().getPath());
		// Registered as an event listener, so Jetty calls it when the context starts.
		context.addEventListener(listener);
		server = new Server();
		server.setHandler(context);
		server.start();
	}

	private void write(String properties) throws Exception {
		long before = file.lastModified();
		Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
		// The timestamp moves at least 2 s past the previous one, so a rewrite within the same
		// second still looks newer; for example, old 10000 ms and now 10500 ms gives 12000.
		file.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private static int runs(String counter) {
		AtomicInteger n = CountingJob.RUNS.get(counter);
		return n == null ? 0 : n.get();
	}

	private static void waitFor(String counter, int count) throws Exception {
		// Polls up to 100 times at 100 ms apart, about 10 s in all, and stops early once the count
		// is reached; on timeout the assert message names the counter.
		for (int i = 0; i < 100 && runs(counter) < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(counter, count, runs(counter));
	}

	private JsonObject report(String name) {
		JsonArray report = JsonParser.parseString(listener.report()).getAsJsonArray();
		for (JsonElement job : report) {
			// Jobs are matched by the 名称 field: tick, whose name is set, is found as Tick, and
			// tock, which has no name, is found as tock.
			if (name.equals(job.getAsJsonObject().get("名称").getAsString())) {
				return job.getAsJsonObject();
			}
		}
		throw new AssertionError(name + " not in " + report);
	}

	@Test
	public void jobsRunWaitAndResetFromTheReport() throws Exception {
		String job = ApplicationLayerListenerTest.class.getName() + "$CountingJob";
		// tick takes the global delay of 60. tock is enabled only for node12, overrides the delay
		// with 30, and with delayBeforeRoutine waits before its first run.
		start("jobs.delay=60\njobs.enabled=tick\njobs.node12.enabled=tock\n"
				+ "tick.name=Tick\ntick.classname=" + job + "\ntick.parameters=counter=tick1\n"
				+ "tock.classname=" + job + "\ntock.delay=30\ntock.parameters=counter=tock1,delayBeforeRoutine=true\n");
		waitFor("tick1", 1);
		Thread.sleep(300);
		// After 300 ms more, tick has run once and tock is still in its first wait.
		assertEquals(0, runs("tock1"));

		JsonObject tock = report("tock");
		assertEquals("等待", tock.get("状态").getAsString());
		assertEquals("30", tock.get("频率").getAsString());
		assertEquals("60", report("Tick").get("频率").getAsString());
		// Resetting by jobId is expected to run tock now instead of after its delay, without
		// running tick again.
		listener.reset(tock.get("jobId").getAsString());
		waitFor("tock1", 1);
		assertEquals(1, runs("tick1"));
		try {
			// An unknown id must throw.
			listener.reset("no-such-job");
			fail("reset an unknown job");
		} catch (Exception expected) {
		}
	}

	@Test
	public void changedFileRestartsTheJobs() throws Exception {
		String job = ApplicationLayerListenerTest.class.getName() + "$CountingJob";
		start("jobs.enabled=first\nfirst.classname=" + job + "\nfirst.delay=60\nfirst.parameters=counter=first2,delayBeforeRoutine=true\n");
		Thread.sleep(300);
		assertEquals("等待", report("first").get("状态").getAsString());

		// the file as it now stands: first's enabling line is commented out
		write("#jobs.enabled=first\njobs.all.enabled=second\nsecond.classname=" + job + "\nsecond.delay=60\nsecond.parameters=counter=second2\n");
		// second is enabled for all nodes and has no delayBeforeRoutine, so once the listener sees
		// the newer file it is expected to run at once while first is stopped.
		waitFor("second2", 1);
		JsonArray report = JsonParser.parseString(listener.report()).getAsJsonArray();
		// Only second is left in the report.
		assertEquals(1, report.size());
		assertEquals("second", report.get(0).getAsJsonObject().get("名称").getAsString());
		// the stopped job was still waiting for its first run: stopping it does not run it
		assertEquals(0, runs("first2"));
	}
}
