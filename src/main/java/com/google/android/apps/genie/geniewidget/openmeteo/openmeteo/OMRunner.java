/*
 * Runs OMUtil.refresh for one controller and request, so the blocking network fetch and the
 * omSuccess or omFailure call that follows both happen on whichever thread executes run.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.openmeteo;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

/** Runs OMUtil.refresh (blocking HTTP + parse) for the given controller and request. */
public final class OMRunner implements Runnable {
  private final MiniWidgetController mCtrl;
  private final GenieRequest mReq;
  public OMRunner(MiniWidgetController ctrl, GenieRequest req) { mCtrl = ctrl; mReq = req; }
  @Override public void run() { OMUtil.refresh(mCtrl, mReq); }
}
