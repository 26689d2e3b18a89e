package com.belmemex.core.thread.pool;

import java.util.EventListener;

public interface ThreadPoolListener extends EventListener
{
  /**
   * Called on the pool thread just before the co-worker runs.
   */
  void workerWillBeActivated(ThreadPoolEvent e);

  /**
   * Called on the pool thread after every run, a failed one too.
   */
  void afterRunWorker(WorkerEvent e);
}
