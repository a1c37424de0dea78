/*
 * Defines a small logging interface with two implementations: TestLogger prints to standard
 * output, and DeviceLogger forwards to android.util.Log.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import android.util.Log;

/**
 * A simple logging interface that allows us to control this
 * behavior in tests.
 *
 */
public interface Logger {

  public void d(String tag, String msg);

  public void w(String tag, String msg);

  public void w(String tag, String msg, Exception e);

  public static class LogFactory {
    /**
     * The flag is read on each getLogger call, so it must be set before creating the objects that
     * hold a logger; existing loggers keep their kind.
     */
    public static boolean TEST_LOGS = false;

    public static Logger getLogger() {
      return TEST_LOGS ? new TestLogger() : new DeviceLogger();
    }
  }

  class TestLogger implements Logger {
    public void d(String tag, String msg) {
      System.out.println("D: " + tag + " - " + msg);
    }

    public void w(String tag, String msg) {
      System.out.println("W: " + tag + " - " + msg);
    }

    public void w(String tag, String msg, Exception e) {
      System.out.println("W: " + tag + " - " + msg);
      // The stack trace goes to standard error after the message line.
      e.printStackTrace();
    }
  }

  class DeviceLogger implements Logger {
    public void d(String tag, String msg) {
      Log.d(tag, msg);
    }

    public void w(String tag, String msg) {
      Log.w(tag, msg);
    }

    public void w(String tag, String msg, Exception e) {
      Log.w(tag, msg, e);
    }
  }
}
