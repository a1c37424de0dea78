/*
 * Subclasses supply the update and retry action names and the reload behaviour, and they draw by
 * overriding the two-argument onUpdate. The update broadcast is caught in onReceive and sent to
 * that two-argument onUpdate. AppWidgetProvider's own onUpdate(Context, AppWidgetManager, int[])
 * is therefore not reached for update broadcasts.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Routes the system's widget update and the widget's own update action to onUpdate, and its retry
 * action to onManualReload.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

  /** The action that asks this provider to draw. */
  public abstract String getWidgetUpdateAction();

  /** The action that the widget's Retry link sends. */
  public abstract String getWidgetRetryAction();

  /**
   * Called only from onReceive when the retry action arrives, with the intent passed on as it was
   * received.
   */
  public abstract void onManualReload(Context ctx, Intent intent);

  /** Draws the widgets; subclasses draw after calling this. */
  public void onUpdate(Context context, Intent intent) {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The getters are called on every broadcast, and equals is called on their results, so they
    // must not return null. The platform update broadcast is tested first.
    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
        || getWidgetUpdateAction().equals(action)) {
      onUpdate(context, intent);
    } else if (getWidgetRetryAction().equals(action)) {
      onManualReload(context, intent);
    } else {
      // Broadcasts matching neither action keep AppWidgetProvider's default dispatch, for example
      // deletion or enabling of widgets.
      super.onReceive(context, intent);
    }
  }
}
