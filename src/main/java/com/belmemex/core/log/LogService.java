package com.belmemex.core.log;

/**
 * Hands out the log named after a class.
 */
public final class LogService
{
  private LogService()
  {
  }

  public static Log getLog(Class c)
  {
    return Logger.getLogger(c.getName());
  }
}
