/*
 * Builds the app's shared objects once in onCreate and hands them out through getters and a static
 * instance. It implements GenieContext on top of Android services: default shared preferences,
 * resources, package-limited broadcasts, the alarm manager, connectivity broadcasts, a main-thread
 * handler and the weather content provider. Construction order matters: the manager takes the
 * model, and the controller takes the model, the network connection and the image cache. Refreshes
 * run through GenieRefreshService, started at once, by the alarm set in scheduleModelUpdate, or
 * when connectivity returns.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController.IconSize;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetManager;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetView;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.UpdateReceiver;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieLogRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.network.NetworkConnection;
import com.google.android.apps.genie.geniewidget.openmeteo.network.NetworkConnectionFactory;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsTopics;
import com.google.android.apps.genie.geniewidget.openmeteo.providers.WeatherAdapter;
import com.google.android.apps.genie.geniewidget.openmeteo.providers.WeatherProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.services.DataService;
import com.google.android.apps.genie.geniewidget.openmeteo.util.GenieLocationProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Callback;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.DefaultFileSystemProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.FileCache;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.PrefetchHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The application: creates the widget's model, view, manager and controller and the services they
 * use, and implements GenieContext for them.
 */
public class GenieApplication extends Application implements GenieContext {

  /**
   * Set in onCreate before anything else is built, so getContext and getPrefs depend on onCreate
   * having run.
   */
  private static GenieApplication instance;

  private MiniWidgetModel model;
  private MiniWidgetView view;
  private MiniWidgetManager manager;
  private MiniWidgetController controller;
  private NetworkConnection network;
  private FileCache newsImageCache;
  private GenieLocationProvider locationProvider;
  private PrefetchHelper prefetchHelper;
  private DataService dataService;
  private GeniePreferences preferences;

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first so getContext and getPrefs work from here on, including inside the
    // constructors called below.
    instance = this;
    preferences = new GeniePreferences(this);
    model = new MiniWidgetModel(this);
    view = new MiniWidgetView(this);
    manager = new MiniWidgetManager(this, model);
    network = NetworkConnectionFactory.create(this);
    // News images are cached on disk under the directory name "news_images", with a capacity
    // argument of 50.
    newsImageCache = new FileCache(new DefaultFileSystemProvider(this, "news_images"), 50);
    controller = new MiniWidgetController(this, this, model, network, newsImageCache);
    locationProvider = new GenieLocationProvider(this);
    prefetchHelper = new PrefetchHelper(this);
    dataService = new DataService(model, this);
  }

  public static GenieApplication getContext() {
    return instance;
  }

  /**
   * Goes through the static instance, so it works only after onCreate has assigned it.
   */
  public static SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(instance);
  }

  public MiniWidgetModel getMiniWidgetModel() {
    return model;
  }

  public MiniWidgetView getMiniWidgetView() {
    return view;
  }

  public MiniWidgetManager getMiniWidgetManager() {
    return manager;
  }

  public MiniWidgetController getMiniWidgetController() {
    return controller;
  }

  public FileCache getNewsImageCache() {
    return newsImageCache;
  }

  public PrefetchHelper getPrefetchHelper() {
    return prefetchHelper;
  }

  public DataService getDataService() {
    return dataService;
  }

  public GeniePreferences getGeniePreferences() {
    return preferences;
  }

  @Override
  public String getStringPreference(int keyResId, String defaultValue) {
    // The stored key is the text of the string resource, so one key resource always reads one
    // stored entry.
    return getPrefs().getString(getString(keyResId), defaultValue);
  }

  @Override
  public boolean getBooleanPreference(int keyResId, boolean defaultValue) {
    return getPrefs().getBoolean(getString(keyResId), defaultValue);
  }

  /**
   * The preference holds the chosen topic keys separated by commas, e.g. "h,t,s".
   */
  @Override
  public List<NewsTopic> getNewsTopicPreference() {
    // A missing preference gives null rather than an empty list, so callers can tell never-set
    // from set-to-nothing. A value of only commas or spaces gives an empty list.
    String keys = getStringPreference(R.string.pref_key_news_topics, null);
    if (keys == null) {
      return null;
    }
    List<NewsTopic> topics = new ArrayList<NewsTopic>();
    for (String key : split(keys)) {
      // A topic built from the key alone is used to look up the display name, and the stored topic
      // gets both the key and that name.
      topics.add(new NewsTopic(key, NewsTopics.name(new NewsTopic(key))));
    }
    return topics;
  }

  /**
   * The preference holds free-text searches separated by commas; each is its own topic.
   */
  @Override
  public List<NewsTopic> getCustomTopicPreference() {
    String searches = getStringPreference(R.string.pref_key_custom_topics, null);
    if (searches == null) {
      return null;
    }
    List<NewsTopic> topics = new ArrayList<NewsTopic>();
    for (String search : split(searches)) {
      // A search is both key and name, e.g. "mars rover" becomes a topic keyed and labelled "mars
      // rover".
      topics.add(new NewsTopic(search, search));
    }
    return topics;
  }

  /**
   * Splits on commas, trims each piece and drops empty ones, e.g. " a, ,b," gives [a, b].
   */
  private static List<String> split(String list) {
    List<String> parts = new ArrayList<String>();
    for (String part : list.split(",")) {
      if (part.trim().length() > 0) {
        parts.add(part.trim());
      }
    }
    return parts;
  }

  /**
   * OMUtil names icons by URL, e.g. http://om-icon.local/ic_weather_sunny_SIZE.png, where SIZE
   * stands for the size wanted: ic_weather_sunny_l at IconSize.L.
   */
  @Override
  public int getWeatherIconResource(String url, IconSize size) {
    // With no URL, or no last path segment, there is no icon; 0 is the value callers test for, and
    // getIdentifier also returns 0 when no drawable has the built name.
    if (url == null) {
      return 0;
    }
    String name = Uri.parse(url).getLastPathSegment();
    if (name == null) {
      return 0;
    }
    // For ic_weather_sunny_SIZE.png at IconSize.L: SIZE becomes L, ".png" is dropped, and
    // lower-casing gives ic_weather_sunny_l. The replacement must come before lower-casing,
    // because once lower-cased, "SIZE" would no longer match.
    name = name.replace("SIZE", size.name()).replace(".png", "").toLowerCase();
    return getResources().getIdentifier(name, "drawable", getPackageName());
  }

  @Override
  public void redrawWidget(String action) {
    Intent intent = new Intent(action);
    // Limiting the broadcast to this package means only this app's receivers, such as the widget
    // provider, get it.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  @Override
  public void requestWidgetRefresh() {
    manager.requestRedraw();
  }

  @Override
  public void refreshDataModel() {
    // Requests news and weather, keeps the last location, ignores the cache, and reschedules.
    // scheduled stays false, so an alarm already pending is kept.
    GenieRefreshService.startService(this, true, true, false, true, true, false);
  }

  @Override
  public void scheduleModelUpdate(boolean replace) {
    Intent intent = new Intent(this, UpdateReceiver.class);
    // With FLAG_NO_CREATE the call only looks up an existing matching PendingIntent. If one exists
    // and replace is false, that alarm is left alone.
    if (!replace && PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
      return;
    }
    // The same request code and intent match any earlier alarm's PendingIntent, so
    // AlarmManager.set replaces that alarm rather than adding a second one.
    PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
    AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC does not wake the device. The alarm is due at now plus the model's interval, e.g.
    // 1,800,000 ms later for a 30-minute interval.
    alarms.set(AlarmManager.RTC,
        System.currentTimeMillis() + model.getRefreshIntervalMillis(), pending);
  }

  @Override
  public void recordRefreshTime() {
    // The key is a literal, not a resource string like the other preferences, and apply writes it
    // asynchronously.
    getPrefs().edit().putLong("last_refresh_time", System.currentTimeMillis()).apply();
  }

  @Override
  public void registerConnectivityIntent(final int retryNumber) {
    // Each call registers a new receiver, which stays registered until a connected network is
    // seen.
    registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The receiver runs on every connectivity change but acts only when the active network is
        // connected.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
          // Unregistering before the refresh starts means later connectivity broadcasts cannot
          // start a second retry from this receiver.
          unregisterReceiver(this);
          // Forced: the feeds that failed while offline would otherwise stay paused.
          GenieRefreshService.startService(GenieApplication.this, true, true, true, true, false,
              false, retryNumber, null, 0);
        }
      }
    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void runOnUIThread(Runnable runnable) {
    // A new Handler on the main looper is made each time, so the runnable runs later on the UI
    // thread even when the caller is already on it.
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Override
  public String formatMillis(long millis) {
    // Uses the default locale's date-time format at each call.
    return DateFormat.getDateTimeInstance().format(new Date(millis));
  }

  @Override
  public void logClick(byte[] eventId, int index, int actionType) {
    // Wraps the click in a log request and sends it over the shared network connection.
    network.logClick(new GenieLogRequest(eventId, index, actionType));
  }

  @Override
  public GenieLocation getLastKnownLocation() {
    return locationProvider.getLastKnownLocation();
  }

  @Override
  public void requestCurrentLocation(Callback<GenieLocation> callback, long timeoutMillis) {
    locationProvider.requestCurrentLocation(callback, timeoutMillis);
  }

  /**
   * Replaces the provider's rows with the weather of this payload: its current condition and its
   * daily forecasts. A payload without weather leaves the rows as they are.
   */
  @Override
  public void updateContentProvider(GenieRequest req, GeniePayload payload, long now) {
    // A null item list returns before the provider is touched.
    if (payload.getPayload() == null) {
      return;
    }
    for (DashboardItem item : payload.getPayload()) {
      if (item instanceof WeatherForecastItem) {
        WeatherForecastItem weather = (WeatherForecastItem) item;
        List<WeatherForecastItem.WeatherCondition> conditions =
            new ArrayList<WeatherForecastItem.WeatherCondition>();
        // The current condition goes first, so row 0 describes now and the daily forecasts follow
        // in their given order.
        conditions.add(weather.getCurrentCondition(now));
        conditions.addAll(weather.getForecasts());
        ContentValues[] rows = new ContentValues[conditions.size()];
        for (int i = 0; i < rows.length; i++) {
          rows[i] = WeatherAdapter.forecastToContentValues(this, conditions.get(i), now,
              req.getFakeLocation(), weather.getLocation());
        }
        ContentResolver resolver = getContentResolver();
        // Deleting every row first leaves only this item's rows. If a payload held two weather
        // items, the last one's rows would remain.
        resolver.delete(WeatherProvider.CONTENT_URI, null, null);
        resolver.bulkInsert(WeatherProvider.CONTENT_URI, rows);
      }
    }
  }
}
