/*
 * Checks that DateManager's day-number conversions and Char8DateHandler's yyyyMMdd mapping stay
 * correct when eight threads call them at the same time. Each test passes a Callable to inThreads,
 * which submits it eight times to a fixed pool and then waits on every Future. An assertion error
 * in any thread therefore fails the test. Expected values come from java.time, and each thread
 * uses its own SimpleDateFormat.
 */
package com.jalrelia.gaia.dal;

import static org.junit.Assert.assertEquals;

import com.jalrelia.gaia.dal.typehandlers.Char8DateHandler;
import com.jalrelia.gaia.dal.utils.DateManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * 日期转换（DateManager 的日期/天数，Char8DateHandler 的 yyyyMMdd）在多个线程同时调用时结果仍然正确
 */
public class DateConversionTest {
	/**
	 * Day numbers count from this base: day 1 is 1900-01-01 and day 36525 is 2000-01-01.
	 */
	private static final LocalDate BASE = LocalDate.of(1899, 12, 31);
	private static final int THREADS = 8;
	private static final int ROUNDS = 1500;

	/** runs the check in THREADS threads at once and hands back the first failure */
	private static void inThreads(final Callable<Void> check) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(THREADS);
		try {
			List<Future<Void>> futures = new ArrayList<Future<Void>>();
			for (int t = 0; t < THREADS; t++) {
				futures.add(pool.submit(check));
			}
			for (Future<Void> future : futures) {
				// get rethrows a failure from the thread, wrapped in an ExecutionException, so the
				// test fails.
				future.get();
			}
		} finally {
			pool.shutdownNow();
		}
	}

	private static Date day(LocalDate date) {
		// Gives local midnight of the day, which is the form both converters are compared against.
		return java.sql.Date.valueOf(date);
	}

	@Test
	public void dateManagerConvertsDayNumbersRightInManyThreads() throws Exception {
		inThreads(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				for (int i = 0; i < ROUNDS; i++) {
					// The thread id mod 7 moves each thread's range in steps of 1000 days, and i
					// runs from 0 to 1499, so days lie between 36000 and 43499 and most threads
					// convert different dates at once.
					int days = 36000 + (int) (Thread.currentThread().getId() % 7) * 1000 + i;
					LocalDate expected = BASE.plusDays(days);
					assertEquals(expected.toString(), format.format(DateManager.int2Date(days)));
					// Converts back in the other direction, from the same day at midnight to the
					// day number.
					assertEquals(days, DateManager.date2int(day(expected)));
				}
				return null;
			}
		});
	}

	@Test
	public void char8DateHandlerWritesAndReadsRightInManyThreads() throws Exception {
		final Char8DateHandler handler = new Char8DateHandler();
		inThreads(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Each thread has its own one-slot column, so the two proxies act as a private
				// row.
				final String[] column = new String[1];
				// One handler serves both proxies: setString stores its second argument, getString
				// returns it, and every other method returns null.
				InvocationHandler jdbc = new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("setString")) {
							column[0] = (String) args[1];
						}
						return method.getName().equals("getString") ? column[0] : null;
					}
				};
				PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { PreparedStatement.class }, jdbc);
				ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { ResultSet.class }, jdbc);
				for (int i = 0; i < ROUNDS; i++) {
					// The start year is 1990 plus the thread id mod 30, and the loop adds up to
					// 1499 days to it.
					LocalDate date = LocalDate.of(1990 + (int) (Thread.currentThread().getId() % 30), 1, 1).plusDays(i);
					handler.setNonNullParameter(ps, 1, day(date), null);
					// The written column is the ISO date without dashes; for example, 1990-01-01
					// becomes 19900101.
					assertEquals(date.toString().replace("-", ""), column[0]);
					assertEquals(day(date), handler.getNullableResult(rs, "d"));
				}
				return null;
			}
		});
	}
}
