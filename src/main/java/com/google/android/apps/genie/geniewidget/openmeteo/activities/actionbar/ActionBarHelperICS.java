/*
 * Action bar helper that only passes the activity to its Honeycomb parent unchanged.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities.actionbar;

import android.app.Activity;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

  protected ActionBarHelperICS(Activity activity) {
    super(activity);
  }
}
