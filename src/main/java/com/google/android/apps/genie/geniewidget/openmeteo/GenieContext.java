/*
 * Gathers what the widget's model, view and controller call back into; GenieApplication implements
 * it. Some methods only start work elsewhere: redrawWidget and requestWidgetRefresh lead to
 * drawing, refreshDataModel and registerConnectivityIntent start refreshes, and
 * scheduleModelUpdate sets the next one.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController.IconSize;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Callback;

import java.util.List;

/**
 * What the widget's model, view and controller need from the application: preferences, strings,
 * icons, redraws, refresh scheduling, location and logging.
 */
public interface GenieContext {

  /** Reads a string preference whose key is the given string resource. */
  String getStringPreference(int keyResId, String defaultValue);

  /** Reads a boolean preference whose key is the given string resource. */
  boolean getBooleanPreference(int keyResId, boolean defaultValue);

  /** @return the chosen standard news topics, or null when the user never chose any */
  List<NewsTopic> getNewsTopicPreference();

  /** @return the custom news topics (searches), or null when none are set */
  List<NewsTopic> getCustomTopicPreference();

  /**
   * Resolves a string resource; GenieApplication satisfies it with the getString it inherits from
   * Context.
   */
  String getString(int resId);

  /** @return the drawable for a weather icon URL at the given size, or 0 when there is none */
  int getWeatherIconResource(String url, IconSize size);

  /** Asks the widget provider to draw, by broadcasting the given action to it. */
  void redrawWidget(String action);

  /** Asks the widget provider to draw the current model. */
  void requestWidgetRefresh();

  /** Starts a manual refresh of news and weather, bypassing the news cache. */
  void refreshDataModel();

  /**
   * Sets the alarm that starts the next scheduled refresh, at the refresh interval.
   *
   * @param replace true to set it anew from now; false to keep an alarm that is already set
   */
  void scheduleModelUpdate(boolean replace);

  /** Records the time of the last complete refresh. */
  void recordRefreshTime();

  /** Refreshes again, with the given retry number, once the device is connected. */
  void registerConnectivityIntent(int retryNumber);

  /**
   * Posts the runnable to the main thread and returns at once.
   */
  void runOnUIThread(Runnable runnable);

  /**
   * Formats epoch milliseconds as a date and time for display.
   */
  String formatMillis(long millis);

  /**
   * Reports a click on an item with the event id and index that came with it and an action type.
   */
  void logClick(byte[] eventId, int index, int actionType);

  /**
   * Returns the location provider's last known fix without waiting.
   */
  GenieLocation getLastKnownLocation();

  /**
   * Passes the callback and timeout on to the location provider.
   */
  void requestCurrentLocation(Callback<GenieLocation> callback, long timeoutMillis);

  /** Stores the weather of a refresh in the weather content provider. */
  void updateContentProvider(GenieRequest req, GeniePayload payload, long now);
}
