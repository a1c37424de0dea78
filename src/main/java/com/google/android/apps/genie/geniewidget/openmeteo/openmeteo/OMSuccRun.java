/*
 * Holds a controller, a request and a built payload from construction, and each call to run passes
 * that request and payload to the controller's omSuccess; the fields are final, so repeated runs
 * deliver the same values.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.openmeteo;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

/** Hands a request and its payload to the controller's omSuccess. */
public final class OMSuccRun implements Runnable {
  private final MiniWidgetController mController;
  private final GenieRequest mRequest;
  private final GeniePayload mPayload;
  public OMSuccRun(MiniWidgetController controller, GenieRequest req, GeniePayload payload) {
    mController = controller; mRequest = req; mPayload = payload;
  }
  @Override public void run() {
    mController.omSuccess(mRequest, mPayload);
  }
}
