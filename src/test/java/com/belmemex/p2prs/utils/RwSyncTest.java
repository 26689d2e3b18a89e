/*
 * Tests RwSync's waiting. A reader queued behind a writer, and a writer queued behind a reader,
 * keep waiting through a stray notifyAll and through interrupts. Each still has its interrupt
 * status set once it gets access. A second test checks that DbManager's acquire/release pairs
 * leave no access counted when enableSync changes between the two calls.
 */
package com.belmemex.p2prs.utils;

import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.db.DbManager;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Properties;

import org.junit.Test;

public class RwSyncTest
{
	/** Waits until t is blocked on, or waits in, a monitor of the given class. */
	static void await(Thread t, Class<?> monitor) throws InterruptedException
	{
		// Polls the thread MX bean every millisecond with no time limit. The lock info names the
		// class of the object the thread is blocked on or waiting in, so the caller's class tells
		// which monitor is meant.
		ThreadInfo info;
		while ((info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId())) == null
				|| info.getLockInfo() == null || !info.getLockInfo().getClassName().equals(monitor.getName()))
			Thread.sleep(1);
	}

	@Test
	public void wokenOrInterruptedWaitersKeepWaitingForTheirTurn() throws Exception
	{
		RwSync sync = new RwSync();
		boolean[] interrupted = new boolean[2];
		// Write access is taken first, so the reader below has to wait.
		sync.requestWrite();
		Thread reader = new Thread(() -> { sync.requestRead(); interrupted[0] = Thread.interrupted(); });
		reader.start();
		await(reader, RwSync.class);
		// Wakes the reader without changing RwSync's state; it must check again and go back to
		// waiting.
		synchronized (sync) { sync.notifyAll(); } // as when its timed wait ends
		reader.join(200);
		assertTrue("reader woken while the writer is active", reader.isAlive());
		reader.interrupt();
		reader.join(200);
		assertTrue("reader interrupted while the writer is active", reader.isAlive());
		sync.writeAccomplished();
		reader.join(5000);
		// The interrupt was kept as the thread's status after access was granted, so
		// Thread.interrupted() read true.
		assertTrue(interrupted[0]);

		// the reader holds access now; a writer interrupted meanwhile waits until it is done
		Thread writer = new Thread(() -> { sync.requestWrite(); interrupted[1] = Thread.interrupted(); });
		writer.start();
		// The writer waits on a boolean[] monitor rather than on the RwSync object, which is why
		// that class is passed.
		await(writer, boolean[].class);
		writer.interrupt();
		writer.join(200);
		assertTrue("writer interrupted while a reader is active", writer.isAlive());
		sync.readAccomplished();
		writer.join(5000);
		assertTrue(interrupted[1]);
		sync.writeAccomplished();
		// requestImmediateWrite succeeds only with no reader or writer counted, and then holds
		// write access itself.
		assertTrue("nothing left counted", sync.requestImmediateWrite());
	}

	@Test
	public void releaseMatchesItsAcquireWhateverTheSyncSetting() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("create", "true");
		DbManager db = new DbManager("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:rwSync", props);
		// Acquired with sync off and released with it on: the release must still match what the
		// acquire did, leaving no stale count.
		db.enableSync(false);
		db.acquireSelect();
		db.releaseSelect();
		db.acquireUpdate();
		db.enableSync(true);
		db.releaseUpdate();
		assertTrue("no access counted", db.getRwSync().requestImmediateWrite());
		// Gives back the write access that requestImmediateWrite just took.
		db.getRwSync().writeAccomplished();

		db.acquireSelect();
		// The reverse case: acquired with sync on and released with it off, and the read count
		// must still drop.
		db.enableSync(false);
		db.releaseSelect();
		assertTrue("the read access released", db.getRwSync().requestImmediateWrite());
		db.destruct();
	}
}
