/*
 * Holds services that the whole process shares.
 */
package com.belmemex.core.registry;

import com.belmemex.core.locking.LockService;

/**
 * Services shared by the whole process.
 */
public final class SystemRegistry
{
  /**
   * Built once, when the class loads.
   */
  private static final LockService lockService = new LockService();

  private SystemRegistry()
  {
  }

  public static LockService getLockService()
  {
    // Every caller gets this same instance, so held keys are shared process-wide.
    return lockService;
  }
}
