/*
 * Drives a widget data refresh from request to model update. requestData admits one request at a
 * time, fills in a fake location or news topics, optionally obtains a device location, sets the
 * model to LOADING and hands off to NewsRefresh.start. Results come back through omSuccess and
 * omFailure, which feed the shared network callback, and through newsComplete. These set the model
 * state, notify registered progress observers, clear the in-flight flag and count down the
 * caller's latch, and they may call maybeRetry. The controller also downloads news thumbnails into
 * a file cache and exposes them as content Uris.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieException;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieRefreshService;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.network.NetworkCallback;
import com.google.android.apps.genie.geniewidget.openmeteo.network.NetworkConnection;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsRefresh;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsResult;
import com.google.android.apps.genie.geniewidget.openmeteo.util.GoogleLocationSettingHelper;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Callback;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Clock;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.FileCache;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Logger;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.WidgetPrefsParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MiniWidgetController {
  public enum IconSize {
    S, M, L, XL
  }

  private static final Logger log = Logger.LogFactory.getLogger();

  private final GenieContext genieContext;
  private final Context appContext;
  private final MiniWidgetModel model;
  private final NetworkConnection network;
  private final WidgetPrefsParser widgetConfig;
  private final FileCache newsImageCache;
  private final Clock clock = new Clock.SystemClock();
  private final List<ProgressObserver> progressObservers = new ArrayList<ProgressObserver>();

  /**
   * The request most recently passed to NewsRefresh, set just before the hand-off.
   */
  private GenieRequest lastRequest;
  private boolean shouldReschedule;
  /**
   * True from requestData until a result path releases it. It is read and written only through the
   * synchronized accessors.
   */
  private boolean requestInFlight = false;
  /**
   * Latch supplied by the caller of requestData. Completion paths count it down so whoever waits
   * on it can continue. newsRelease also nulls it afterwards.
   */
  private CountDownLatch requestLatch;
  /**
   * Retry count of the current request. maybeRetry retries only while it is below 1, so from 0 one
   * follow-up attempt with count 1 is made.
   */
  private int retryNumber;
  private int refreshThreadHash;

  public MiniWidgetController(GenieContext genie, Context context,
      MiniWidgetModel model, NetworkConnection net, FileCache cache) {
    this.genieContext = genie;
    this.appContext = context;
    this.network = net;
    this.model = model;
    // The widget config JSON is read once here. widgetConfig is final, so later preference changes
    // are not picked up by this instance.
    String widgetConfigJson = genieContext.getStringPreference(R.string.pref_key_widget_config, null);
    widgetConfig = new WidgetPrefsParser(widgetConfigJson);
    newsImageCache = cache;
    }

  public WidgetPrefsParser getWidgetConfig() {
    return widgetConfig;
    }

  /**
   * Clears news only when the model has data older than two days. With no data the age is never
   * computed.
   */
  public void removeStaleNews() {
    if (model.hasData()) {
      long age = clock.currentTimeMillis() - model.getLastUpdateTime();
      // 1000*60*60*24*2 = 172,800,000 ms, which fits in an int, so the int multiplication does not
      // overflow.
      long STALE_AGE_MS = 1000 * 60 * 60 * 24 * 2; // 2 days
      if (age > STALE_AGE_MS) {
        model.resetNews();
      }
    }
  }

  /**
   * A saved fake location is applied only when device location is not allowed and the request has
   * none yet. Topic lists are copied in only when the type filter contains 15, the same value the
   * success path checks against NEWS items. A null preference list leaves the request as it was.
   */
  private void buildRequest(GenieRequest req) {
    String fakeLocation = genieContext.getStringPreference(R.string.pref_key_prefer_location, null);
    boolean userAllowsLocation = userAllowLocation();

    if (!userAllowsLocation && req.getFakeLocation() == null && fakeLocation  != null) {
      req.setFakeLocation(fakeLocation);
    }
    if (req.getTypeFilter().contains(15)) {
      List<NewsTopic> topics = genieContext.getNewsTopicPreference();
      List<NewsTopic> customTopics = genieContext.getCustomTopicPreference();
      if (topics != null) {
        req.setNewsTopics(topics);
      }
      if (customTopics != null) {
        req.setCustomTopics(customTopics);
      }
    }
  }

  public GenieRequest getLastRequest() {
    return lastRequest;
  }

  /**
   * A call made while another request is in flight is dropped: nothing is stored and the passed
   * latch is not counted down. Otherwise the flag is set before any location work, so calls that
   * overlap the location wait are dropped too.
   */
  public synchronized void requestData(GenieRequest req, boolean forceLocationUpdate,
      boolean ignoreMASFCache, boolean updateScheduledRefresh,
      CountDownLatch requestLatch, int retryNumber, int refreshThreadHash) {
    if (isRequestInFlight()) {
      return;
    }

    // Clear the data locale.
    model.resetDataLocale();

    this.retryNumber = retryNumber;
    this.requestLatch = requestLatch;
    this.refreshThreadHash = refreshThreadHash;

    buildRequest(req);

    shouldReschedule = updateScheduledRefresh;
    boolean userAllowsLocation = userAllowLocation();

    setRequestInFlight(true);
    // A device location is sought only when allowed and no fake location is set; otherwise the
    // refresh starts at once.
    if (userAllowsLocation && req.getFakeLocation() == null) {
      model.setState(MiniWidgetModel.LoadState.ACQUIRING_LOCATION);
      notifyAcquiringLocation();
      acquireLocationAndRefresh(req, forceLocationUpdate, ignoreMASFCache);
    } else {
      internalRefreshData(req, ignoreMASFCache);
    }
  }

  /**
   * Without forceUpdate, a last known location is used immediately. Otherwise, or when none is
   * known, a fresh fix is requested with a 10,000 ms timeout (1000 * 10). Both outcomes continue
   * to internalRefreshData; failure just proceeds without a location.
   */
  private void acquireLocationAndRefresh(final GenieRequest req,
      boolean forceUpdate, final boolean ignoreMASFCache) {
    // If don't need to force update and have a cached location, refresh with that now.
    if (!forceUpdate) {
      GenieLocation best = genieContext.getLastKnownLocation();
      if (best != null) {
        req.setLocation(best);
        internalRefreshData(req, ignoreMASFCache);
        return;
      }
    }

    // Otherwise, request the current location, with a timeout.  If this succeeds,
    // use it.  If it fails, just go ahead and try to refresh without it.
    genieContext.requestCurrentLocation(new Callback<GenieLocation>() {
      @Override public void success(GenieLocation result) {
        req.setLocation(result);
        MiniWidgetController.this.internalRefreshData(req, ignoreMASFCache);
      }

      @Override public void failure(Exception e) {
        MiniWidgetController.this.internalRefreshData(req, ignoreMASFCache);
      }
    }, 1000 * 10);
    }

  /**
   * Drops type filter 16 when there is neither an allowed device location nor a fake location. It
   * then marks the model LOADING, records the request as lastRequest and passes it, with this
   * controller, to NewsRefresh.start.
   */
  private synchronized void internalRefreshData(GenieRequest req, boolean ignoreMASFCache) {
    boolean allowLocation = userAllowLocation();
    boolean hasFakeLocation = (req.getFakeLocation() != null);

    if (!allowLocation && !hasFakeLocation) {
      req.removeTypeFilter(16);
    }

    model.setState(MiniWidgetModel.LoadState.LOADING);
    notifyLoading();
    if (!ignoreMASFCache) {
      model.getRefreshIntervalMillis();
      }
    lastRequest = req;
    NewsRefresh.start(this, req, ignoreMASFCache);
    }

  public synchronized boolean isRequestInFlight() {
    return requestInFlight;
  }

  private synchronized void setRequestInFlight(boolean value) {
    requestInFlight = value;
  }

  /**
   * While retryNumber is below 1, it retries with retryNumber + 1. With no connected active
   * network it registers a connectivity intent carrying that count; otherwise it restarts the
   * refresh service at once. From 1 upward it stops retrying and schedules a model update instead.
   */
  private void maybeRetry() {
    if (retryNumber < 1) {
      ConnectivityManager cm =
          (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      // getActiveNetworkInfo returns null when no network is active, hence the null check before
      // isConnected.
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info == null || !info.isConnected()) {
        genieContext.registerConnectivityIntent(retryNumber + 1);
      } else {
        // The fifth flag is (retryNumber + 1) < 1, which is false for retryNumber 0 and true only
        // for negative counts.
        GenieRefreshService.startService(appContext, true, true, true, (retryNumber+1) < 1, false, false, retryNumber+1, null, refreshThreadHash);
      }
    } else {
      genieContext.scheduleModelUpdate(true);
    }
  }

  // Load the hi-res images in a single thread, then notify the UI that images
  // are available (invalidate the UI).  The UI will pull in hi-res news images
  // from the FileCache.
  public void loadNewsImages() {
    // Blocks the caller until every story has counted down the shared latch. The latch size equals
    // the story count, and fetchNewsImage counts down once on each of its paths.
    if (model.getNewsStories() == null || newsImageCache == null) {
      return;
    }

    // With an empty story list the latch starts at 0, so await returns at once and the commit and
    // invalidation still run.
    CountDownLatch completeLatch = new CountDownLatch(model.getNewsStories().size());
    for (NewsItem news : model.getNewsStories()) {
      fetchNewsImage(news, completeLatch);
    }

    // Wait until all images have been fetched before invalidating the UI.
    try {
      completeLatch.await();
    } catch (InterruptedException ie) {
      // Proceed with whatever has been loaded.
    }

    // We're done downloading images on this thread; write to cache and invalidate the UI.
    newsImageCache.commit();
    notifyNewsImageUpdated();
  }

  /**
   * Resolves one story's thumbnail, using its guid as the cache key. A cached guid gets its
   * content Uri immediately; otherwise the thumbnail URL is downloaded and stored. A story with no
   * URL or guid, or a controller with no cache, is skipped but still counts down the latch.
   */
  public void fetchNewsImage(final NewsItem story, final CountDownLatch completeLatch) {
    final String guid = story.getGuid();
    final String url = story.getThumbnailUrl();

    if (url == null || guid == null || newsImageCache == null) {
      completeLatch.countDown();
      return;
    }
    if (newsImageCache.has(guid)) {
      Uri newsImageUri = getNewsImageUri(guid);
      story.setThumbnailUri(newsImageUri);
      completeLatch.countDown();
      } else {
      // Empty or missing responses are cached as 0-byte values.
      network.getUrl(url, -1, false, new NetworkCallback<String, byte[]>() {
        // A failed download stores nothing, so a later call tries the URL again.
        @Override public void failure(Exception e) {
          completeLatch.countDown();
        }

        @Override public void progress(int percent) {

        }

        @Override public void success(String req, byte[] response) {
          if (newsImageCache != null) {
            if (response == null || response.length <= 0) {
              newsImageCache.put(guid, new byte[0]);
              story.setThumbnailUri(null);
            } else {
          newsImageCache.put(guid, response);
              Uri newsImageUri = getNewsImageUri(guid);
          story.setThumbnailUri(newsImageUri);
            }
          }
          completeLatch.countDown();
        }
      });
    }
  }

  // Build a URI for news images served by the ContentProvider.
  private Uri getNewsImageUri(String guid) {
    return Uri.parse("content://com.google.android.apps.genie.geniewidget.openmeteo.newsimage").buildUpon()
        .appendPath("news_image")
        .appendPath(guid).build();
    }

  /**
   * Registration and the synchronized notify methods share this controller's lock.
   */
  public synchronized void registerProgressObserver(ProgressObserver obs) {
    progressObservers.add(obs);
  }

  public synchronized void unregisterProgressObserver(ProgressObserver obs) {
    progressObservers.remove(obs);
  }

  public void logClick(byte[] eventId, int index, int actionType) {
    genieContext.logClick(eventId, index, actionType);
    }

  private synchronized void notifyAcquiringLocation() {
    for (ProgressObserver callback : progressObservers) {
      // Progress is reported as -1 while a location is being acquired, compared with 0 when
      // loading starts.
      callback.progress(ProgressObserver.Task.ACQUIRING_LOCATION, -1);
      }
    genieContext.requestWidgetRefresh();
  }

  private synchronized void notifyLoading() {
    for (ProgressObserver callback : progressObservers) {
      callback.progress(ProgressObserver.Task.LOADING, 0);
      }
    genieContext.requestWidgetRefresh();
  }

  /**
   * Progress ticks only reach observers. Unlike the other notices, they do not request a widget
   * refresh.
   */
  private synchronized void notifyProgress(int p) {
    for (ProgressObserver callback : progressObservers) {
      callback.progress(ProgressObserver.Task.LOADING, p);
      }
  }

  private synchronized void notifyFailure(Exception e) {
    for (ProgressObserver callback : progressObservers) {
      callback.failure(e);
      }
    genieContext.requestWidgetRefresh();
  }

  private synchronized void notifySuccess() {
    for (ProgressObserver callback : progressObservers) {
      callback.success();
      }
    genieContext.requestWidgetRefresh();
  }

  private void notifyNewsImageUpdated() {
    // Invalidation is posted through runOnUIThread rather than run on the thread that called
    // loadNewsImages.
    genieContext.runOnUIThread(new Runnable() {
      @Override public void run() {
        for (ProgressObserver callback : progressObservers) {
          callback.invalidate();
        }
      }
    });
  }

  /**
   * Location is allowed only when the use-my-location preference (default true) is on and
   * GoogleLocationSettingHelper reports exactly 1.
   */
  private boolean userAllowLocation() {
    return genieContext.getBooleanPreference(R.string.pref_key_use_my_location, true) &&
        GoogleLocationSettingHelper.getUseLocationForServices(appContext) == 1;
  }

  /**
   * Clears the in-flight flag and counts the latch down at most once, nulling it so a second
   * release leaves it alone.
   */
  private synchronized void newsRelease() {
    setRequestInFlight(false);
    if (requestLatch != null) {
      requestLatch.countDown();
      requestLatch = null;
    }
  }

  /**
   * Shared handler for the results that omSuccess and omFailure feed in.
   */
  private final NetworkCallback<GenieRequest,GeniePayload> networkCallback =
      new NetworkCallback<GenieRequest,GeniePayload>() {

        // This path always ends in FAILED and calls maybeRetry, even when the model still holds
        // earlier data, unlike newsComplete.
        @Override public void failure(Exception e) {
          model.setState(MiniWidgetModel.LoadState.FAILED);
          Log.d("Genie", "Request failed at, "
              + genieContext.formatMillis(clock.currentTimeMillis())
              + " next auto-refresh time ="
              + model.getRefreshIntervalMillis());
          notifyFailure(e);
          setRequestInFlight(false);
          requestLatch.countDown();
          maybeRetry();
        }

        @Override public void progress(int p) {
          notifyProgress(p);
        }

        @Override public void success(GenieRequest req, GeniePayload response) {
          // A null response, null payload or empty item list is reported as a failure, but unlike
          // the failure path it does not call maybeRetry.
          if (response == null ||
              response.getPayload() == null ||
              response.getPayload().size() == 0) {
            model.setState(MiniWidgetModel.LoadState.FAILED);
            notifyFailure(new GenieException("Server returned no data."));
            setRequestInFlight(false);
            requestLatch.countDown();
            return;
          }

          boolean gotWeather = false;
          boolean gotNews = false;
          List<DashboardItem> items = response.getPayload();
          // Scans until both a NEWS and a WEATHER_FORECAST item have been seen. For example, items
          // [NEWS, WEATHER_FORECAST, NEWS] stop after the second item.
          for (DashboardItem item : items) {
            switch (item.getType()) {
            case NEWS:
              gotNews = true;
              break;
            case WEATHER_FORECAST:
              gotWeather = true;
              break;
            }
            if (gotWeather && gotNews) {
              break;
            }
          }

          // True when weather came back or the request had neither a real nor a fake location. A
          // located request that got only news therefore passes false.
          boolean clearStaleNews = (gotWeather || (req.getLocation() == null && req.getFakeLocation() == null));
          long now = clock.currentTimeMillis();

          model.setState(MiniWidgetModel.LoadState.READY);
          model.setData(req.getTypeFilter().contains(15), clearStaleNews, items, response.getTimeStampMillis());
          notifySuccess();
          genieContext.updateContentProvider(req, response, now);

          // Released before the completeness check, so a requestData call made after this point is
          // no longer dropped by the in-flight guard.
          setRequestInFlight(false);
          requestLatch.countDown();

          // A payload is incomplete when a requested type is absent: 15 with no NEWS item, or 16
          // with no WEATHER_FORECAST item. Incomplete items are still stored above, but the
          // refresh time is recorded only for a complete payload.
          boolean missingNews = req.getTypeFilter().contains(15) && !gotNews;
          boolean missingWeather = req.getTypeFilter().contains(16) && !gotWeather;

          if (missingWeather || missingNews) {
            Log.i("Genie", "Payload incomplete.  missingWeather="+missingWeather+" missingNews="+missingNews);
            maybeRetry();
          } else {
          genieContext.recordRefreshTime();
          }
        }
      };

  /**
   * A failure with no earlier data to show ends at FAILED, is reported to observers and may be
   * retried; otherwise the state ends at READY and observers get success. Either way the request is
   * released.
   */
  public void newsComplete(GenieRequest req, NewsResult result) {
    if (result.success) {
      // Unlike the network path, the first setData flag is the result's clearNews, and the second
      // is always false.
      model.setData(result.clearNews, false, result.getPayload(), result.getTimeStampMillis());
      genieContext.updateContentProvider(req, result, result.getTimeStampMillis());
      } else {
      // When earlier data exists, a failure falls through to the READY branch, so maybeRetry is
      // not called.
      if (!model.hasData()) {
        model.setState(MiniWidgetModel.LoadState.FAILED);
        notifyFailure(new Exception(result.message));
        newsRelease();
        maybeRetry();
        return;
    }
      }
    model.setState(MiniWidgetModel.LoadState.READY);
    notifySuccess();
    newsRelease();
    }

  public void newsReset() {
    model.resetNews();
  }

  /**
   * omFailure and omSuccess feed results into the shared network callback, so both entry points
   * follow its rules.
   */
  public void omFailure(GenieRequest req, Exception e) {
    networkCallback.failure(e);
  }

  public void omSuccess(GenieRequest req, GeniePayload payload) {
    networkCallback.success(req, payload);
  }
}
