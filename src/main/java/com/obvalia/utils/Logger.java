/*
 * Writes Android log lines tagged with a fixed prefix plus the calling class and method. info,
 * warn and error always call Log, while verbose and debug log only after setEnabled(true). That
 * flag is process-wide and starts off.
 */
package com.obvalia.utils;

import android.util.Log;

public class Logger {
  private static boolean enabled = false;

  public static void setEnabled(boolean val) {
    enabled = val;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void info(String message) {
    Log.i(callerTag(), message);
  }

  public static void warn(String message) {
    Log.w(callerTag(), message);
  }

  public static void error(String message) {
    Log.e(callerTag(), message);
  }

  public static void verbose(String message) {
    if (enabled) {
      Log.v(callerTag(), message);
    }
  }

  public static void debug(String message) {
    if (enabled) {
      Log.d(callerTag(), message);
    }
  }

  private static String callerTag() {
    String tag = "xiaochuan.";
    // Index 2 skips callerTag and the Logger method, so a warn from FileUtils.readFileText is
    // tagged FileUtils.readFileText after the prefix.
    StackTraceElement[] traceElements = (new Exception()).getStackTrace();
    if (traceElements != null && traceElements.length > 2) {
      StackTraceElement info = traceElements[2];
      String cls = info.getClassName();
      int dot = cls.lastIndexOf('.');
      if (dot > 0) {
        cls = cls.substring(dot + 1);
      }

      tag = "xiaochuan." + cls + "." + info.getMethodName();
    }

    return tag;
  }
}
