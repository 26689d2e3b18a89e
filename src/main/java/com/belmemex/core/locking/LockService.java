package com.belmemex.core.locking;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock per key that never waits. Get the process-wide one from SystemRegistry.
 */
public class LockService
{
  private final Set<String> heldKeys = ConcurrentHashMap.newKeySet();

  /**
   * Runs handler.doSingleSynch(arguments) while holding key and returns its result. The key is
   * freed afterwards, after a failure too.
   * @throws AllreadyInUseException if key is held already.
   */
  public Object execute(Map arguments, LockHandler handler, String key) throws Exception
  {
    if (!heldKeys.add(key))
    {
      throw new AllreadyInUseException(key);
    }
    try
    {
      return handler.doSingleSynch(arguments);
    }
    finally
    {
      heldKeys.remove(key);
    }
  }
}
