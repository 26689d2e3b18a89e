package com.belmemex.core.thread.pool;

/**
 * Carries the co-worker that is about to run or has run.
 */
public class WorkerEvent extends ThreadPoolEvent
{
  public WorkerEvent(BasicCoWorker coWorker)
  {
    super(coWorker);
  }

  public Object getData()
  {
    return getSource();
  }
}
