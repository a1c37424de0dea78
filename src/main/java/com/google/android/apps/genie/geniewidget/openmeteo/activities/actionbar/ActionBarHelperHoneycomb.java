/*
 * Keeps the last refresh state and the menu, and reapplies the state to the refresh item on every
 * state change and on every new menu, so the two calls may come in either order.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities.actionbar;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.google.android.apps.genie.geniewidget.openmeteo.R;

/**
 * Uses the platform action bar: while refreshing, the refresh item shows a spinning progress bar.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {

  private Menu menu;
  /** Kept so a state set before the menu exists is applied once it does. */
  private boolean refreshing;

  protected ActionBarHelperHoneycomb(Activity activity) {
    super(activity);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    setRefreshActionItemState(refreshing);
  }

  @Override
  public void setRefreshActionItemState(boolean refreshing) {
    this.refreshing = refreshing;
    // Before onCreateOptionsMenu, or when the menu has no refresh item, only the state is stored.
    MenuItem item = (menu == null) ? null : menu.findItem(R.id.menu_refresh);
    if (item != null) {
      // A null action view removes the progress bar, so the item shows as a plain item again.
      item.setActionView(refreshing
          ? new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall) : null);
    }
  }
}
