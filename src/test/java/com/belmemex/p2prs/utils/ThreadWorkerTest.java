/*
 * Checks that ThreadManager and ThreadWorker do not lose a release() that comes after waiting()
 * has decided to wait but before it enters the object's monitor. The test holds that monitor, so
 * the waiting thread blocks right at that point while release runs.
 */
package com.belmemex.p2prs.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ThreadWorkerTest
{
	interface Waiting { void waiting() throws InterruptedException; }

	/** release() comes after waiting() passed its keepWaiting check, before its monitor */
	private static void releasedBeforeTheMonitor(Object monitor, Waiting waiting, Runnable release)
		throws Exception
	{
		Thread t = new Thread(() -> { try { waiting.waiting(); } catch (InterruptedException e) {} });
		// Holding the monitor while the thread starts makes it block on entering it. await sees it
		// blocked there, and release runs while the monitor is still held here.
		synchronized (monitor) {
			t.start();
			RwSyncTest.await(t, monitor.getClass());
			release.run();
		}
		// The join waits 5 s against a 60 s wait, so a thread still alive means waiting() missed
		// the release.
		t.join(5000);
		assertFalse("the release was lost", t.isAlive());
	}

	@Test
	public void releaseJustBeforeTheWaitEndsIt() throws Exception
	{
		ThreadManager manager = new ThreadManager() { public void run() {} };
		releasedBeforeTheMonitor(manager, () -> manager.waiting(60000), manager::release);
		ThreadWorker worker = new ThreadWorker() { public Object doAsynchron() { return null; } };
		releasedBeforeTheMonitor(worker, () -> worker.waiting(60000), worker::release);
	}
}
