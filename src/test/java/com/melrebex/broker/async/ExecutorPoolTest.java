/*
 * Checks that a pool with one thread runs a job queued behind a blocked job soon after that job
 * returns.
 */
package com.melrebex.broker.async;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorPoolTest {

	@Test(timeout = 30000)
	public void queuedJobRunsAsSoonAsAWorkerIsFree() throws Exception {
		ExecutorPool pool = new ExecutorPool();
		pool.setName("queue-test");
		pool.setMaxThreads(1);
		pool.open();
		try {
			CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(1);
			pool.execute(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			});
			// The pause gives the first job time to take the only worker, so the second execute
			// finds it busy.
			Thread.sleep(200);
			pool.execute(done::countDown);
			release.countDown();
			// A 5 s wait that runs out makes await return false and fails the test.
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} finally {
			pool.close();
		}
	}
}
