/*
 * Formats each log line into one shared static char buffer and hands it to one of two Log
 * channels. Every public method ends in the synchronized printf, which clears the buffer and
 * writes fixed-width columns: a level code, seconds since class load, milliseconds since the
 * previous line, the context's short class name and the message. printf then picks a Log level
 * from the code. Lines whose context class name starts with the replication service's package go
 * to LOG_RS; all others go to LOG_TL. The buffer, its length, the clocks and the chosen log are
 * static state, so only one line is built at a time.
 */
package com.belmemex.icelog;

import com.belmemex.core.log.Log;

public class Logger extends LoggerConditions
{
  
  /**
   * LOG_RS takes lines whose context lies under the replication service's package; LOG_TL takes
   * all others, including lines with no context.
   */
  public static final Log LOG_TL = com .belmemex .core .log .Logger .
      getLogger("P2PTL");
  public static final Log LOG_RS = com .belmemex .core .log .Logger .
      getLogger("P2PRS");
 
  /*
   * P R O T E C T E D  M E M B E R S
   */
  
  protected static final int MAX_CLASS_NAME_WIDTH = 20;
  protected static final int MAX_THREAD_NAME_WIDTH = 20;
  protected static final int MAX_MESSAGE_LENGTH = 4096;
  /**
   * Column widths in chars: 6 for the delta since the previous line, 10 for seconds since class
   * load; append keeps only the first chars of longer values.
   */
  protected static final int MAX_DELTA = 6;
  protected static final int MAX_CURR_TM = 10;
  protected static final char DELIMITER = '|';
  protected static final char TRACE_CHAR = 'T';
  protected static final char ERROR_CHAR = 'E';
  protected static final char NORMAL_CHAR = 'N';
  protected static final char ASSERT_CHAR = 'A';
  
  protected static long clockCurr = 0;
  /**
   * Only the trace methods check this flag; normal, warning and error lines are always formatted.
   */
  protected static volatile boolean tracing = true;
  /**
   * Starts at the full size, so the first clear() blanks all 4096 zero chars of the fresh array;
   * after that, every char past msgLength is already blank.
   */
  protected static int msgLength = MAX_MESSAGE_LENGTH;
  protected static long clockPrev = System.currentTimeMillis();
  protected static long clockStrt = System.currentTimeMillis();
  protected static char []message = new char[MAX_MESSAGE_LENGTH];
  
  private static Log log = null;
  
  private Logger() 
  {
  }

  /**
   * Returns the previous setting so that a caller can restore it.
   */
  public static boolean enableTracing(boolean enable)
  {
    boolean retval = tracing;
    tracing = enable;
    return retval;
  }
  
  public static void trace(Object context, String message)
  {
    if (tracing)
     printf(message, TRACE_CHAR, context);
  }
  
  public static void trace(String message)
  {
    if (tracing)
      printf(message, TRACE_CHAR, null);
  }
  
  public static void normal(Object context, String message)
  {
    printf(message, NORMAL_CHAR, context);
  }
  
  public static void normal(String message)
  {
    printf(message, NORMAL_CHAR, null);
  }
  
  public static void error(Object context, String message)
  {
    printf(message, ERROR_CHAR, context);
  }
  
  public static synchronized void error(Object context, Exception exception)
  {
    printf(exception.getMessage(), ERROR_CHAR, context);
    // Uses the log chosen by the printf call just above; synchronized like printf, so no other
    // thread's printf resets it in between. context must not be null here.
    if (log.isErrorEnabled())
    {
      String className = context.getClass().getName();
      log.error(className, exception);
    }
  }
  
  public static void warning(String message)
  {
    printf(message, ASSERT_CHAR, null);
  }
  public static void warning(Object context, String message)
  {
    printf(message, ASSERT_CHAR, context);
  }
  
  public static void warning(Object context, Exception exception)
  {
    printf(exception.getMessage(), ASSERT_CHAR, context);
  }
  
  protected static final synchronized void printf(String message, char code, Object context)
  {
    // Each call starts on LOG_TL, so a LOG_RS choice never carries over to the next line.
    log = LOG_TL;
    clockCurr = System.currentTimeMillis();
    clear();
    try
    {
      Logger.message[msgLength++] = code;
      Logger.message[msgLength++] = DELIMITER;
      // Seconds since class load: 1500 ms gives "1.5", right-aligned in 10 chars and followed by
      // '|'.
      String text = String.valueOf((clockCurr - clockStrt)/1000.0);
      append(text, MAX_CURR_TM, true);
      // Only the buffer from this point on is passed to the Log, so each emitted line starts with
      // the delta column.
      int ofs = msgLength;
      text = String.valueOf(clockCurr - clockPrev);
      append(text, MAX_DELTA, true);
      if (null != context)
      {
        String name = context.getClass().getName();
        // A Class passed as context stands for itself, so static code can pass Foo.class and get
        // Foo's name.
        if (name.equals("java.lang.Class"))
        {
          name = ((Class)context).getName();
        }
        Class pattern = replicationServiceClass;
        if (pattern == null)
        {
          try
          {
            replicationServiceClass = pattern = Class.
                forName("com.belmemex.p2prs.IReplicationService");
          }        
          catch (ClassNotFoundException nc)
          {
            throw new NoClassDefFoundError(nc.getMessage());
          }  
        }
        // This is a prefix match, so classes in subpackages such as com.belmemex.p2prs.client also
        // go to LOG_RS.
        if (name.startsWith(pattern.getPackage().getName()))
          log = LOG_RS;
        // Keeps the part after the last dot, so com.belmemex.p2prs.client.Publisher shows as
        // Publisher.
        String []split = name.split("\\.");
        if (split.length > 0)
        {
          name = split[split.length - 1];
        }
        append(name, MAX_CLASS_NAME_WIDTH, true);
      }
      else
      {
        // With no context, a blank 20-char column keeps the message column aligned.
        append(MAX_CLASS_NAME_WIDTH);
        if (msgLength + 1 < MAX_MESSAGE_LENGTH)
          Logger.message[msgLength++] = DELIMITER;
      }
      // A null message, for example from an exception that has none, is replaced by fixed text.
      if (message == null)
        message = "null message";
      String blank = " ";
      append(blank, blank.length(), false);
      append(message, message.length(), false);
      // E logs at error, A at warn and N at info; any other code, such as T, logs at debug; the
      // line is skipped if that level is off.
      switch(code)
      {
        case ERROR_CHAR:
        {
          if (log.isErrorEnabled())
            log.error(new String(Logger.message, ofs, msgLength - ofs));
          break;
        }
        case ASSERT_CHAR:
        {
          if (log.isWarnEnabled())
            log.warn(new String(Logger.message, ofs, msgLength - ofs));
          break;
        }
        case NORMAL_CHAR:
        {
          if (log.isInfoEnabled())
            log.info(new String(Logger.message, ofs, msgLength - ofs));
          break;
        }
        default:
        {
          if (log.isDebugEnabled()) 
            log.debug(new String(Logger.message, ofs, msgLength - ofs));
        }
      }
    }
    catch (Exception exception)
    {
      log.error("pringf", exception);
    }
    // Read after output, so the next delta measures the gap since this line finished.
    clockPrev = System.currentTimeMillis();
  }

  protected static void append(int count)
  {
    for (int i = 0; i < count && msgLength < MAX_MESSAGE_LENGTH; i++)
    {
      message[msgLength++] = ' ';
    }
  }
  
  /**
   * Blanks only the used prefix, because everything beyond msgLength is already blank.
   */
  protected static void clear()
  {
    for (int i = 0; i < msgLength && i < MAX_MESSAGE_LENGTH; i++)
    {
      message[i] = ' ';
    }
    msgLength = 0;
  }  
  
  /**
   * Right-aligns text in a field of count chars by moving msgLength ahead by count and copying the
   * text so that it ends there. For example, with msgLength 2, "1.5" and count 10, msgLength
   * becomes 12, the chars land at 9..11 and '|' goes at 12.
   */
  protected static void append(String text, int count, boolean useDelimiter)
  {
    if (msgLength < MAX_MESSAGE_LENGTH)
    {
      int length = text.length(), overflow = 0;
      if (length > count)
        length = count;

      msgLength += count;
      // Near the end of the buffer, the field is cut to the space left and the copied text shrinks
      // with it.
      if (0 < (overflow = msgLength - MAX_MESSAGE_LENGTH))
      {
        msgLength -= overflow;
        // truncate the text to the space left in the buffer
        if (length > count - overflow)
          length = count - overflow;
      }
      System.arraycopy(text.toCharArray(), 0, message, msgLength - length, length);
      if (useDelimiter && msgLength < MAX_MESSAGE_LENGTH)
        message[msgLength++] = DELIMITER;
    }
  }

  static Class replicationServiceClass;
}
