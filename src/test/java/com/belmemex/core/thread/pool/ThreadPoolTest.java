/*
 * Checks two ThreadPool rules through its shared singleton. A worker that throws still reaches
 * afterRunWorker, even when its adapter class has no pool of its own. A pool added with a maximum
 * of 1 and an additional 1 runs at most two of its workers at once.
 */
package com.belmemex.core.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTest
{
  /** Never given to addWorkerPool. */
  public static class NoPoolAdapter extends BasicWorkerAdapter
  {
  }

  public static class OnePoolAdapter extends BasicWorkerAdapter
  {
  }

  @Test
  public void failedRunWithoutAddedPoolStillCallsAfterRunWorker() throws Exception
  {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    // Records "before" when a worker is about to start and the worker's data after it has run, so
    // the order of the two calls can be checked.
    ThreadPoolListener listener = new ThreadPoolListener()
    {
      public void workerWillBeActivated(ThreadPoolEvent e)
      {
        events.add("before");
      }

      public void afterRunWorker(WorkerEvent e)
      {
        events.add(e.getData());
      }
    };
    BasicCoWorker failing = () -> { throw new IllegalStateException("boom"); };
    ThreadPool.getInstance().addThreadPoolListener(listener);
    try
    {
      // NoPoolAdapter has no pool of its own, so this covers the case of an adapter without one.
      ThreadPool.getInstance().performWork(failing, NoPoolAdapter.class);
      assertSame("before", events.poll(5, TimeUnit.SECONDS));
      // The failing worker arrives as the event's data, although its run threw.
      assertSame(failing, events.poll(5, TimeUnit.SECONDS));
    }
    finally
    {
      // The pool is shared by every test, so the listener is removed even when an assertion fails.
      ThreadPool.getInstance().removeThreadPoolListener(listener);
    }
  }

  @Test
  public void addedPoolRunsAtMostMaxPlusAdditional() throws Exception
  {
    // One worker plus one additional worker: the peak expected below is 1 + 1 = 2.
    ThreadPool.getInstance().addWorkerPool(1, OnePoolAdapter.class, 1);
    final AtomicInteger running = new AtomicInteger();
    final AtomicInteger most = new AtomicInteger();
    final CountDownLatch done = new CountDownLatch(4);
    for (int i = 0; i < 4; i++)
    {
      ThreadPool.getInstance().performWork(() -> {
        // Keeps the highest number of workers seen running at once.
        most.accumulateAndGet(running.incrementAndGet(), Math::max);
        // The 100 ms sleep keeps each worker running long enough for the four to overlap.
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        running.decrementAndGet();
        done.countDown();
        return null;
      }, OnePoolAdapter.class);
    }
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertEquals(2, most.get());
  }
}
