/*
 * Eight threads each put 5000 items with keys of the form thread-i into one LocalCachingManager at
 * the same time. After all threads are joined, the test expects 40000 entries in all, and each
 * thread's last key to hold 4999.
 */
package com.jalrelia.gaia.dal.caching;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 本地缓存被多个线程（多个请求）同时写入时不丢失条目
 */
public class LocalCachingManagerTest {

	@Test
	public void entriesPutFromManyThreadsAtOnceAreAllKept() throws Exception {
		final LocalCachingManager manager = new LocalCachingManager();
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 8; t++) {
			final int threadIndex = t;
			threads.add(new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 5000; i++) {
						LocalCachingItem item = manager.buildCaching(threadIndex + "-" + i);
						item.setData(i);
						manager.putCaching(item);
					}
				}
			});
		}
		for (Thread thread : threads) {
			thread.start();
		}
		// Joining every thread first means all puts are finished before the count is read.
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(40000, manager.getCount());
		for (int t = 0; t < 8; t++) {
			assertEquals(4999, manager.getCaching(t + "-4999").getData());
		}
	}
}
