/*
 * Wraps one java.util.logging logger so callers log at four severities and can check whether a
 * severity is on before building a costly message.
 */
package com.belmemex.core.log;

import java.util.logging.Level;

/**
 * A category log over java.util.logging. error maps to SEVERE, warn to WARNING, info to INFO and
 * debug to FINE.
 */
public class Log
{
  private final java.util.logging.Logger logger;

  /**
   * Package-private: instances come only from Logger.getLogger or LogService.getLog, and each call
   * wraps the JDK logger of the given name.
   */
  Log(java.util.logging.Logger logger)
  {
    this.logger = logger;
  }

  public boolean isErrorEnabled()
  {
    return logger.isLoggable(Level.SEVERE);
  }

  public boolean isWarnEnabled()
  {
    return logger.isLoggable(Level.WARNING);
  }

  public boolean isInfoEnabled()
  {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isDebugEnabled()
  {
    return logger.isLoggable(Level.FINE);
  }

  public void error(String message)
  {
    logger.log(Level.SEVERE, message);
  }

  public void error(String message, Throwable throwable)
  {
    // The throwable goes to the JDK handlers along with the message, so its stack trace is printed
    // with it.
    logger.log(Level.SEVERE, message, throwable);
  }

  public void warn(String message)
  {
    logger.log(Level.WARNING, message);
  }

  public void info(String message)
  {
    logger.log(Level.INFO, message);
  }

  public void debug(String message)
  {
    logger.log(Level.FINE, message);
  }
}
