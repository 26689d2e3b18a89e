package com.belmemex.core.locking;

import java.util.Map;

/**
 * The work LockService runs while it holds a key.
 */
public interface LockHandler
{
  Object doSingleSynch(Map arguments) throws Exception;
}
