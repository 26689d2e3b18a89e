package com.belmemex.core.log;

/**
 * Hands out the log of a named category, for example "P2PTL" or "P2PRS".
 */
public final class Logger
{
  private Logger()
  {
  }

  public static Log getLogger(String category)
  {
    return new Log(java.util.logging.Logger.getLogger(category));
  }
}
