/*
 * Hides which action bar class an activity gets: createInstance picks a subclass by platform
 * level, and the activity then forwards its menu and its refresh state to that helper.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities.actionbar;

import android.app.Activity;
import android.os.Build;
import android.view.Menu;

/**
 * What an activity asks of its action bar: the menu it shows and the refresh progress.
 */
public abstract class ActionBarHelper {

  protected final Activity activity;

  protected ActionBarHelper(Activity activity) {
    this.activity = activity;
  }

  /** Picks the helper for the running platform. */
  public static ActionBarHelper createInstance(Activity activity) {
    // API 14 and later get the ICS helper, and anything older falls back to the Honeycomb one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new ActionBarHelperICS(activity);
    }
    return new ActionBarHelperHoneycomb(activity);
  }

  /** To be called from the activity's onCreateOptionsMenu, after the menu is inflated. */
  public abstract void onCreateOptionsMenu(Menu menu);

  /** Shows progress in place of the refresh item while refreshing is true. */
  public abstract void setRefreshActionItemState(boolean refreshing);
}
