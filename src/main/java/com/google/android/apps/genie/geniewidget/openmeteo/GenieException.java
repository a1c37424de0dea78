/*
 * A checked exception that carries only a message, never a cause.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

/**
 * A failure of the Genie data refresh, reported to progress observers.
 */
public class GenieException extends Exception {

  public GenieException(String message) {
    super(message);
  }
}
