/*
 * Holds a controller, a request and an exception from construction, and each call to run passes
 * that same request and exception to the controller's omFailure, so the failure report can be
 * handed to any thread that executes Runnables.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.openmeteo;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

/** Hands a failed request and its exception to the controller's omFailure. */
public final class OMFailRun implements Runnable {
  private final MiniWidgetController mController;
  private final GenieRequest mRequest;
  private final Exception mExc;
  public OMFailRun(MiniWidgetController controller, GenieRequest req, Exception exc) {
    mController = controller; mRequest = req; mExc = exc;
  }
  @Override public void run() {
    mController.omFailure(mRequest, mExc);
  }
}
