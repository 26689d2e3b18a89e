package com.belmemex.core.thread.pool;

/**
 * Work handed to ThreadPool.performWork; doAsynchron() runs later on a pool thread.
 */
public interface BasicCoWorker
{
  Object doAsynchron();
}
