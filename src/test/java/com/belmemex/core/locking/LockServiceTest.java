/*
 * Checks SystemRegistry's LockService: while execute holds a key, a second execute on that key is
 * refused with AllreadyInUseException, even from the same thread and handler, while another key
 * runs inside it. A key is released when its handler throws.
 */
package com.belmemex.core.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belmemex.core.registry.SystemRegistry;

import java.util.Map;

import org.junit.Test;

public class LockServiceTest
{
  private final LockService locks = SystemRegistry.getLockService();

  @Test
  public void heldKeyIsRefusedOtherKeyRuns() throws Exception
  {
    Object result = locks.execute(null, new LockHandler()
    {
      public Object doSingleSynch(Map arguments) throws Exception
      {
        try
        {
          // Runs on the thread that already holds k1, so the lock on a key is not reentrant.
          locks.execute(null, this, "k1");
          fail("held key ran twice");
        }
        catch (AllreadyInUseException expected)
        {
        }
        return locks.execute(null, args -> "inner", "k2");
      }
    }, "k1");
    assertEquals("inner", result);
  }

  @Test
  public void keyIsFreedAfterFailure() throws Exception
  {
    try
    {
      locks.execute(null, args -> { throw new IllegalStateException("boom"); }, "k3");
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
    assertEquals("again", locks.execute(null, args -> "again", "k3"));
  }
}
