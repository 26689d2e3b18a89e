package com.belmemex.core.thread.pool;

/**
 * Runs a co-worker on a pool thread. The pool makes one from its class for every piece of work,
 * so subclasses need a public no-argument constructor.
 */
public class BasicWorkerAdapter
{
  public BasicWorkerAdapter()
  {
  }

  protected Object work(BasicCoWorker coWorker)
  {
    return coWorker.doAsynchron();
  }
}
