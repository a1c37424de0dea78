/*
 * Turns a broadcast into a refresh: it reads the requestNews and requestWeather boolean extras,
 * each false when missing. It then starts GenieRefreshService with them plus three fixed flags:
 * true, false, false.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that starts a refresh of news and/or weather.
 *
 */
public class GenieRefreshReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The extras tell whether it's a request for news and/or a request for weather.
    boolean requestNews = intent.getBooleanExtra("requestNews", false);
    boolean requestWeather = intent.getBooleanExtra("requestWeather", false);
    GenieRefreshService.startService(context, requestNews, requestWeather, true, false, false);
  }

}
