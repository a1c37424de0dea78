package com.google.android.apps.genie.geniewidget.openmeteo.utils;

/**
 * Makes the system time testable. Use this class to tell time.
 */
public interface Clock {
  /**
   * Returns the current time.
   *
   * @see java.lang.System#currentTimeMillis()
   */
  public abstract long currentTimeMillis();

  /**
   * Default clock backed by System.currentTimeMillis(). Tests can pass another Clock.
   */
  class SystemClock implements Clock {
    @Override
    public long currentTimeMillis() {
      return System.currentTimeMillis();
    }
  }
}
