/*
 * Ties widget redraws to model loading. A redraw request goes to the genie context with a fixed
 * action string. After a redraw, the model is refreshed only while it is in state NEW, and only
 * when no redraw is scheduled or it holds no data. requestReload resets the model first, so its
 * refresh starts from empty.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Logger;

public class MiniWidgetManager {
  private static final Logger log = Logger.LogFactory.getLogger();

  private final boolean running = true;

  private final GenieContext genie;
  private final MiniWidgetModel model;

  public MiniWidgetManager(GenieContext genie, MiniWidgetModel model) {
    this.genie = genie;
    this.model = model;
  }

  public MiniWidgetModel getModel() {
    return model;
  }

  public void requestRedraw() {
    genie.redrawWidget("com.google.android.apps.genie.geniewidget.openmeteo.MINIWIDGET_UPDATE");
  }

  public void onRedrawComplete(boolean scheduleRedraw) {
    // If not displaying any data, and in MiniWidgetModel state NEW, then refresh the model.

    if (!scheduleRedraw || !model.hasData()) {
      if (model.getState() == MiniWidgetModel.LoadState.NEW) {
        genie.refreshDataModel();
      }
    }
  }

  public void requestReload() {
    model.reset();
    requestRedraw();
    genie.refreshDataModel();
  }
}
