/*
 * Keeps a process-wide log string with one timestamped record per line, plus the last page stored;
 * reset clears both and writes a "RESET" record.
 */
package com.dorsanix.logging;

import java.util.Date;

public class Logger {
  private static String _log;
  private static String _lastPage;
  
  public static void reset()
  {
    _log = "";
    add("RESET");
    _lastPage = "";
  }
  
  public static void add(String record)
  {
    // Before the first reset _log is null, so the text would begin with "null".
    _log += "\n" + new Date().toString() + " " + record;
  }
  
  public static String getLog()
  {
    return _log;
  }
  
  public static void setLastPage(String page)
  {
    _lastPage = page;
  }
  
  public static String getLastPage()
  {
    return _lastPage;
  }
}
