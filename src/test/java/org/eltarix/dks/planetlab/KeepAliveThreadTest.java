/*
 * Checks that a keep-alive thread calls its node's sendKeepAlive once per interval, counting the
 * calls through an override.
 */
package org.eltarix.dks.planetlab;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The keep-alive thread.
 */
public class KeepAliveThreadTest {

	/**
	 * It calls sendKeepAlive once each interval.
	 */
	@Test
	public void sendsOnceEachInterval() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Thread thread = new KeepAliveThread(1, new PlanetLabDKS() {
			@Override
			public void sendKeepAlive() {
				calls.incrementAndGet();
			}
		});
		// A daemon thread, so its endless loop does not keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		// After 2500 ms, two one-second sleeps have ended and the third has not, so there should
		// be two calls.
		Thread.sleep(2500);
		assertEquals(2, calls.get());
	}
}
