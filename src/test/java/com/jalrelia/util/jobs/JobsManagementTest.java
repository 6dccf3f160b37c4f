/*
 * Drives the JobsManagement singleton with IJob stubs: one that always fails and never reports
 * done, checked by polling the queue listing, and two slow jobs added under a pool of one and then
 * a pool of fifty, checked with a latch. Both tests share the singleton's state.
 */
package com.jalrelia.util.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * JobsManagement runs a job until it is done; a job that keeps failing is given up after five failures; a new pool size
 * lets the jobs already running or waiting finish.
 */
public class JobsManagementTest {

	@Test
	public void failingJobIsGivenUpAfterFiveTries() throws Exception {
		final AtomicInteger tries = new AtomicInteger();
		IJob job = new IJob() {
			@Override
			public void doJob() throws Exception {
				tries.incrementAndGet();
				throw new Exception("the job fails");
			}

			@Override
			public boolean isDone() {
				return false;
			}
		};
		JobsManagement.getInstance().addJob(job);
		// Polls at most 50 times 100 ms, about 5 seconds, and stops as soon as the job's toString
		// no longer appears in the queue listing.
		for (int i = 0; i < 50 && JobsManagement.getInstance().listJobsInQueue().contains(job.toString()); i++) {
			Thread.sleep(100);
		}
		// Exactly five calls to doJob, no more and no fewer.
		assertEquals(5, tries.get());
		assertEquals(-1, JobsManagement.getInstance().listJobsInQueue().indexOf(job.toString()));
	}

	@Test
	public void resizingThePoolLetsRunningAndWaitingJobsFinish() throws Exception {
		final AtomicInteger interrupted = new AtomicInteger();
		final CountDownLatch finished = new CountDownLatch(2);
		class SlowJob implements IJob {
			volatile boolean done;

			@Override
			public void doJob() throws Exception {
				try {
					// An interrupt is counted, not thrown, so the test can assert below that
					// resizing the pool interrupted no job.
					Thread.sleep(300);
				} catch (InterruptedException ex) {
					interrupted.incrementAndGet();
				}
				done = true;
				finished.countDown();
			}

			@Override
			public boolean isDone() {
				return done;
			}
		}
		// With one thread the second job has to wait; the resize below happens while the first is
		// still sleeping.
		JobsManagement.getInstance().setPoolSize(1);
		JobsManagement.getInstance().addJobs(new IJob[] { new SlowJob(), new SlowJob() });
		JobsManagement.getInstance().setPoolSize(50);
		// Both jobs must count down the latch within 5 seconds, which proves the waiting one also
		// ran.
		assertTrue("the waiting job never ran", finished.await(5, TimeUnit.SECONDS));
		assertEquals(0, interrupted.get());
	}
}
