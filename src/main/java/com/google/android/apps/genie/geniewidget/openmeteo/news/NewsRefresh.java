/*
 * Refreshes weather and news in parallel on background threads and reports both in one NewsResult
 * on the main thread. start first snapshots the news settings. It clears the news display when the
 * last successfully shown selection differs from the snapshot. It then spawns a refresh thread,
 * which builds weather in a FutureTask on its own thread while news loads on the refresh thread.
 * It waits for weather within a 60-second deadline and posts the outcome. On the main thread the
 * settings are compared again: if they changed mid-refresh, the news is discarded. The status
 * message is stored, and controller.newsComplete is called.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.openmeteo.OMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs weather and news independently and reports their individual outcomes. */
public final class NewsRefresh {
  private NewsRefresh() {}

  public static void start(final MiniWidgetController controller,
      final GenieRequest request, final boolean force) {
    final NewsConfig config = NewsConfig.current();
    final GenieRequest req = new GenieRequest(request);
    boolean wantNews = req.getTypeFilter().contains(15);
    // "rss_display_selection" is only updated after a successful news load, so a new or previously
    // failed selection resets the news view before loading.
    if (wantNews && !config.contentKey().equals(
        GenieApplication.getPrefs().getString("rss_display_selection", ""))) {
      controller.newsReset();
    }
    final boolean requestedNews = wantNews;

    new Thread(new Runnable() {
      public void run() {
        boolean fetchNews = req.getTypeFilter().contains(15);
        boolean wantWeather = req.getTypeFilter().contains(16);
        FutureTask<WeatherForecastItem> weatherTask = null;
        // The weather wait is bounded by this 60-second deadline, measured from the thread's
        // start; the news loader applies its own 40-second budget.
        long deadline = System.currentTimeMillis() + 60000L;
        String detail = "";
        NewsLoader.Result newsResult = null;
        WeatherForecastItem weatherItem = null;
        try {
          if (wantWeather) {
            weatherTask = new FutureTask<WeatherForecastItem>(
                new Callable<WeatherForecastItem>() {
                  public WeatherForecastItem call() throws Exception {
                    return OMUtil.buildItem(req);
                  }
                });
            new Thread(weatherTask, "Genie-weather").start();
          }
          if (fetchNews) {
            List<NewsTopic> topics = req.getNewsTopics();
            List<NewsTopic> custom = req.getCustomTopics();
            // When both topic lists are empty, Top Stories is stored on req, so the request handed
            // to newsComplete names the topic actually loaded.
            if ((topics == null || topics.size() == 0) &&
                (custom == null || custom.size() == 0)) {
              topics = new ArrayList<NewsTopic>();
              topics.add(new NewsTopic("h", "Top Stories"));
              req.setNewsTopics(topics);
            }
            newsResult = new NewsLoader(new File(GenieApplication.getContext().getFilesDir(),
                "rss-cache-v1"))
                .load(topics, custom, config, force, System.currentTimeMillis());
            // Example: two failures plus a stale fallback yields "News: using saved headlines (up
            // to 24 hours old). News: 2 feed(s) unavailable. " followed by the loader's last
            // failure message.
            if (newsResult.failures > 0) {
              detail = "News: " + newsResult.failures +
                  " feed(s) unavailable. " + newsResult.detail;
            } else if (newsResult.cached) {
              detail = "News: cached headlines (up to 15 minutes old).";
            }
            if (newsResult.stale) {
              detail = "News: using saved headlines (up to 24 hours old). " + detail;
            }
          }
          if (weatherTask != null) {
            try {
              // Math.max keeps the timeout at least 1 ms when the news load has already used the
              // whole deadline. On timeout or failure, cancel(true) interrupts the weather thread.
              weatherItem = weatherTask.get(
                  Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception weatherException) {
              weatherTask.cancel(true);
              detail += (detail.length() == 0 ? "" : "\n") +
                  "Weather update unavailable; keeping the previous forecast.";
              Log.w("GenieNews", "Weather refresh failed", weatherException);
            }
          }
        } catch (Exception ex) {
          // This replaces any news detail gathered so far. A weather failure on this path is not
          // added to the message.
          detail = "News update failed: " + ex.getClass().getSimpleName() +
              ". Check your internet connection and device TLS support.";
          Log.w("GenieNews", detail, ex);
          if (weatherTask != null) {
            try {
              weatherItem = weatherTask.get(
                  Math.max(1L, deadline - System.currentTimeMillis()),
                  TimeUnit.MILLISECONDS);
            } catch (Exception weatherException) {
              weatherTask.cancel(true);
            }
          }
        }
        final ArrayList<DashboardItem> items = new ArrayList<DashboardItem>();
        if (weatherItem != null) { items.add(weatherItem); }
        final boolean weatherOk = weatherItem != null;
        // A failed news load contributes no items, only its message.
        final boolean newsOk = newsResult != null && newsResult.success;
        if (newsOk) { items.addAll(newsResult.items); }
        final String message = detail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            String finalMessage = message;
            boolean finalNewsOk = newsOk;
            // The snapshot taken at start is compared with current preferences. If they differ,
            // every non-weather item is dropped and the news part is reported as not successful.
            if (requestedNews && newsSettingsChanged(config)) {
              controller.newsReset();
              for (int i = items.size() - 1; i >= 0; i--) {
                if (!(items.get(i) instanceof WeatherForecastItem)) {
                  items.remove(i);
                }
              }
              finalNewsOk = false;
              finalMessage = "News settings changed during refresh. Refresh again to load the new selection.";
            }
            if (finalMessage.length() == 0 && finalNewsOk) {
              finalMessage = "News: updated successfully.";
            }
            // The status and display selection are written only when news was requested, so
            // weather-only refreshes leave the stored news status untouched.
            if (requestedNews) {
              SharedPreferences.Editor edit = GenieApplication.getPrefs().edit()
                  .putString(NewsConfig.STATUS, finalMessage);
              if (finalNewsOk) { edit.putString("rss_display_selection", config.contentKey()); }
              edit.commit();
            }
            // The overall success flag is true when either weather or news produced data.
            controller.newsComplete(req, new NewsResult(items, finalNewsOk,
                weatherOk || finalNewsOk, finalMessage, System.currentTimeMillis()));
          }
        });
      }
    }, "Genie-news-refresh").start();
  }

  private static boolean newsSettingsChanged(NewsConfig config) {
    return !config.signature().equals(NewsConfig.current().signature());
  }
}
