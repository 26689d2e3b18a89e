/*
 * Base of the pool's events; WorkerEvent uses the co-worker as its source.
 */
package com.belmemex.core.thread.pool;

import java.util.EventObject;

public class ThreadPoolEvent extends EventObject
{
  public ThreadPoolEvent(Object source)
  {
    super(source);
  }
}
