/*
 * Writes a fixed source file for LoggerConditions, with TRACE and ASSERT both false, into the
 * directory given as args[0]; Logger extends that class.
 */
package com.belmemex.icelog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class LoggerConditionsGen$ 
{
  private final static String LOGGER_CONDITIONS = "package com.belmemex.icelog; "
    + "class LoggerConditions {"
    + "public static final boolean TRACE = false;"
    + "public static final boolean ASSERT = false;"
    + "}";
  
  public LoggerConditionsGen$()
  {
  }

  public static void main(String[] args) 
  {
    try
    {
      // A missing argument or a write failure is caught below and its message is printed to
      // stderr; an existing file is overwritten.
      File file = new File(args[0], "LoggerConditions.java");  
      PrintWriter writer = new PrintWriter(new FileWriter(file));
      writer.print(LOGGER_CONDITIONS);
      writer.close();
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }  
}
