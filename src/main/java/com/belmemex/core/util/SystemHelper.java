/*
 * Detects Windows from the os.name system property, ignoring case.
 */
package com.belmemex.core.util;

public final class SystemHelper
{
  private SystemHelper()
  {
  }

  public static boolean isWin()
  {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }
}
