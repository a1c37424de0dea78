/*
 * Implements NetworkConnection without touching the network. getRawFeed waits one second on a
 * Timer thread, then either reports an IOException or succeeds with hard-coded news and weather
 * items picked by the constructor flags. getUrl fails at once and logClick does nothing. Feed
 * callbacks arrive on the Timer's thread, not the caller's.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.network;

import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dummy network connection that either always fails or serves fake
 * content after a short delay.
 */
public class AlwaysFailConnection implements NetworkConnection {
  private boolean fakeNews = false;
  private boolean fakeWeather = false;
  private boolean fail = false;

  public AlwaysFailConnection() {
    Log.w("Genie", "Dummy network configured to ALWAYS FAIL.");
    // Only this constructor sets fail; the two-flag constructor always succeeds, with an empty
    // list when both flags are false.
    this.fail = true;
  }

  /**
   * The flags choose which item kinds generateFakeData adds: two headlines for news, one weather
   * item for weather.
   */
  public AlwaysFailConnection(boolean fakeNews, boolean fakeWeather) {
    this.fakeNews = fakeNews;
    this.fakeWeather = fakeWeather;
  }

  @Override
  public void getRawFeed(GenieRequest req,
      long softMaxAge,
      long hardMaxAge,
      NetworkCallback<GenieRequest, GeniePayload> callback) {
    execute(req, callback);
  }

  private void execute(final GenieRequest req,
      final NetworkCallback<GenieRequest, GeniePayload> callback) {
    // Each request gets its own Timer; the task runs once after 1000 ms.
    Timer t = new Timer();
    t.schedule(new TimerTask() {
      public void run() {
        // The list is built even when failing; it is simply discarded then.
        List<DashboardItem> rtn = generateFakeData();
        if (!fail) {
          // Marked as not cached, with timestamp 0.
          callback.success(req, new GeniePayload(rtn, false, 0));
        } else {
          callback.failure(new IOException("Dummy network: always fails."));
        }
      };
    }, 1000);
  }

  private List<DashboardItem> generateFakeData() {
    List<DashboardItem> rtn = new ArrayList<DashboardItem>();
    if (fakeNews) {
      rtn.add(new NewsItem(
          "h",
          "Headlines",
          "This is a really long headline designed to take up all Three lines and test the padding at the bottom of the widget",
          "fake", "thumb", "guardian.co.uk", 0, "", "Fake snippet"));
      rtn.add(new NewsItem(
          "h",
          "Headlines",
          "Short headline",
          "fake", "thumb", "guardian.co.uk", 0, "", "Fake snippet"));
    }
    if (fakeWeather) {
      WeatherForecastItem item = new WeatherForecastItem("london");
      item.setCurrentCondition(
          new WeatherForecastItem.WeatherCondition(
              0,
              0,
              "today",
              "fake condition",
              null,
              0,0,0,"","","",""));
      rtn.add(item);
    }
    return rtn;
  }

  @Override
  public void getUrl(String url, long maxAge, boolean useCache, NetworkCallback<String, byte[]> callback) {
    // Unlike getRawFeed, this reports failure synchronously on the caller's thread.
    callback.failure(new IOException("Dummy network: always fails"));
  }

  @Override
  public void logClick(GenieLogRequest req) {
    // No op.
  }
}
