/*
 * Static startService calls become intents whose extras carry the refresh options, and each
 * started command runs on its own new thread. That thread builds a GenieRequest from the extras
 * and hands it, with a one-count latch, to the controller. It waits for the latch or the timeout,
 * and only then reschedules, loads images and saves pages. Each command stops the service by its
 * own start id, so overlapping refreshes stop only themselves.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.PrefetchHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a refresh of news and weather off the main thread, then reschedules the next refresh when
 * asked, loads the news images and, when the preference is on, saves the stories' pages.
 */
public class GenieRefreshService extends Service {

  /** A request already in flight never releases the latch, so the wait is bounded. */
  private static final long REFRESH_WAIT_SECONDS = 90;

  /**
   * Short form: not scheduled, retry number 0, no fake location, thread hash 0.
   */
  public static void startService(Context ctx, boolean requestNews, boolean requestWeather,
      boolean forceLocationUpdate, boolean ignoreCache, boolean reschedule) {
    startService(ctx, requestNews, requestWeather, forceLocationUpdate, ignoreCache, reschedule,
        false);
  }

  /**
   * @param scheduled the refresh was started by the refresh alarm, so the next alarm is set anew
   */
  public static void startService(Context ctx, boolean requestNews, boolean requestWeather,
      boolean forceLocationUpdate, boolean ignoreCache, boolean reschedule, boolean scheduled) {
    // Defaults retryNumber and refreshThreadHash to 0 and fakeLocation to null.
    startService(ctx, requestNews, requestWeather, forceLocationUpdate, ignoreCache, reschedule,
        scheduled, 0, null, 0);
  }

  /**
   * @param fakeLocation a city to show the weather of, or null to follow the preferences
   */
  public static void startService(Context ctx, boolean requestNews, boolean requestWeather,
      boolean forceLocationUpdate, boolean ignoreCache, boolean reschedule, boolean scheduled,
      int retryNumber, String fakeLocation, int refreshThreadHash) {
    // Every extra is written, defaults included, and refresh reads each under the same key, so a
    // renamed key must change in both places.
    Intent intent = new Intent(ctx, GenieRefreshService.class);
    intent.putExtra("requestNews", requestNews);
    intent.putExtra("requestWeather", requestWeather);
    intent.putExtra("forceLocationUpdate", forceLocationUpdate);
    intent.putExtra("ignoreCache", ignoreCache);
    intent.putExtra("reschedule", reschedule);
    intent.putExtra("scheduled", scheduled);
    intent.putExtra("retryNumber", retryNumber);
    intent.putExtra("fakeLocation", fakeLocation);
    intent.putExtra("refreshThreadHash", refreshThreadHash);
    ctx.startService(intent);
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    // A null intent carries no options, so the command only stops. START_NOT_STICKY means a killed
    // service is not restarted.
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    new Thread(new Runnable() {
      public void run() {
        refresh(intent);
        // stopSelf(startId) stops the service only if no later command has started, so a refresh
        // still running on another thread keeps it alive.
        stopSelf(startId);
      }
    }, "Genie-refresh-service").start();
    return START_NOT_STICKY;
  }

  private void refresh(Intent intent) {
    GenieApplication app = (GenieApplication) getApplication();
    MiniWidgetController controller = app.getMiniWidgetController();

    GenieRequest req = new GenieRequest();
    // Each requested feed adds its own type filter; with neither flag set, no filter is added.
    if (intent.getBooleanExtra("requestNews", false)) {
      req.addTypeFilter(15);
    }
    if (intent.getBooleanExtra("requestWeather", false)) {
      req.addTypeFilter(16);
    }
    // A null fake location, the default, is stored as it is.
    req.setFakeLocation(intent.getStringExtra("fakeLocation"));

    // The latch goes to the controller, and the wait below ends when it is counted down or after
    // REFRESH_WAIT_SECONDS.
    CountDownLatch latch = new CountDownLatch(1);
    controller.requestData(req, intent.getBooleanExtra("forceLocationUpdate", false),
        intent.getBooleanExtra("ignoreCache", false), intent.getBooleanExtra("reschedule", false),
        latch, intent.getIntExtra("retryNumber", 0), intent.getIntExtra("refreshThreadHash", 0));
    try {
      // The await result is ignored, so after 90 seconds the steps below run even when the request
      // has not finished.
      latch.await(REFRESH_WAIT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // An interrupted wait skips rescheduling, image loading and page saving.
      return;
    }

    if (intent.getBooleanExtra("reschedule", false)) {
      // scheduled becomes replace: an alarm-started refresh sets the next alarm anew from now,
      // while any other refresh keeps an alarm already pending.
      app.scheduleModelUpdate(intent.getBooleanExtra("scheduled", false));
    }
    // Images load after the wait, so they follow the stories of this refresh when it finished in
    // time.
    controller.loadNewsImages();
    if (app.getGeniePreferences().isPrefetchPagesEnabled()) {
      prefetchPages(app);
    }
  }

  /** Saves each story's page, then removes the pages of stories that are gone. */
  private void prefetchPages(GenieApplication app) {
    PrefetchHelper helper = app.getPrefetchHelper();
    // A copy of the model's stories gives the loop and the cleanup one fixed list.
    ArrayList<NewsItem> stories = new ArrayList<NewsItem>(app.getMiniWidgetModel().getNewsStories());
    boolean images = app.getGeniePreferences().isPrefetchImagesEnabled();
    for (NewsItem story : stories) {
      try {
        // A page that fails to save is logged, and the loop goes on with the next story.
        helper.prefetch(story.getLinkUrl(), story.getGuid(), images);
      } catch (IOException e) {
        Log.w("Genie", "Couldn't save the page of " + story.getGuid(), e);
      }
    }
    // cleanup gets the same list, including stories whose save failed.
    helper.cleanup(stories);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
