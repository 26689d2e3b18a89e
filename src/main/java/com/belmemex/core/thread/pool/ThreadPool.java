package com.belmemex.core.thread.pool;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One executor per worker adapter class. performWork queues the co-worker and returns; a pool
 * thread later makes an adapter and runs doAsynchron() through it. Pool threads are daemons.
 */
public final class ThreadPool
{
  private static final ThreadPool instance = new ThreadPool();

  private static final Log log = LogService.getLog(ThreadPool.class);

  private static final long KEEP_ALIVE_SEC = 60;

  private final Map<Class, ExecutorService> pools = new HashMap<Class, ExecutorService>();

  private final List<ThreadPoolListener> listeners =
      new CopyOnWriteArrayList<ThreadPoolListener>();

  private final ThreadFactory threadFactory = new ThreadFactory()
  {
    private final ThreadFactory factory = Executors.defaultThreadFactory();

    public Thread newThread(Runnable runnable)
    {
      Thread thread = factory.newThread(runnable);
      thread.setDaemon(true);
      return thread;
    }
  };

  private ThreadPool()
  {
  }

  public static ThreadPool getInstance()
  {
    return instance;
  }

  /**
   * Runs up to max + maxAdditional workers of the adapter class at a time; further work waits in
   * the queue. A pool added before for that class is shut down after its queued work.
   */
  public synchronized void addWorkerPool(int max, Class adapter, int maxAdditional)
  {
    int size = max + maxAdditional;
    ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SEC,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
    executor.allowCoreThreadTimeOut(true);
    ExecutorService previous = pools.put(adapter, executor);
    if (previous != null)
    {
      previous.shutdown();
    }
  }

  /**
   * Queues the co-worker and returns at once. With no pool added for the adapter class, one that
   * grows as needed is made.
   */
  public void performWork(final BasicCoWorker coWorker, Class adapter) throws Exception
  {
    final BasicWorkerAdapter workerAdapter = (BasicWorkerAdapter)adapter.getDeclaredConstructor().
        newInstance();
    getPool(adapter).execute(new Runnable()
    {
      public void run()
      {
        WorkerEvent event = new WorkerEvent(coWorker);
        try
        {
          for (ThreadPoolListener listener : listeners)
          {
            listener.workerWillBeActivated(event);
          }
          workerAdapter.work(coWorker);
        }
        catch (Exception exception)
        {
          log.error(new StringBuffer("Worker failed: ").append(coWorker).toString(), exception);
        }
        finally
        {
          event = new WorkerEvent(coWorker);
          for (ThreadPoolListener listener : listeners)
          {
            listener.afterRunWorker(event);
          }
        }
      }
    });
  }

  public void addThreadPoolListener(ThreadPoolListener listener)
  {
    listeners.add(listener);
  }

  public void removeThreadPoolListener(ThreadPoolListener listener)
  {
    listeners.remove(listener);
  }

  private synchronized ExecutorService getPool(Class adapter)
  {
    ExecutorService pool = pools.get(adapter);
    if (pool == null)
    {
      pool = Executors.newCachedThreadPool(threadFactory);
      pools.put(adapter, pool);
    }
    return pool;
  }
}
