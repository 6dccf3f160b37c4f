package com.jalrelia.util.jobs;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * JobsManagement runs a job until it is done; a job that keeps failing is given up after five failures.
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
		for (int i = 0; i < 50 && JobsManagement.getInstance().listJobsInQueue().contains(job.toString()); i++) {
			Thread.sleep(100);
		}
		assertEquals(5, tries.get());
		assertEquals(-1, JobsManagement.getInstance().listJobsInQueue().indexOf(job.toString()));
	}
}
