package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieRefreshReceiver;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsConfig;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Refreshes that no one asks for by hand: the refresh alarm and GenieRefreshReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRefreshTest {

  /**
   * Matches the "600" seconds written to the refresh interval preference.
   */
  private static final long INTERVAL_MILLIS = 600 * 1000L;

  private GenieApplication app;
  private MiniWidgetModel model;
  private WebStandIns web;
  private ShadowAlarmManager alarms;
  /**
   * Taken before the widget is placed, so it is a lower bound on the time from which the first
   * alarm was computed.
   */
  private long placedAt;

  /** A widget is placed and its first refresh, which asks to reschedule, has run. */
  @Before
  public void setUp() throws Exception {
    app = (GenieApplication) AndroidHost.app();
    model = app.getMiniWidgetModel();
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
        .putString(app.getString(R.string.pref_key_prefer_location), "London")
        .putString(app.getString(R.string.pref_key_refresh_interval), "600")
        .commit();
    web = WebStandIns.start();
    placedAt = System.currentTimeMillis();
    shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(MiniWidgetProvider.class, R.layout.miniwidget);
    // settle waits up to 60000 ms, and the assertion fails the setup if work is still pending by
    // then.
    assertTrue(AndroidHost.settle(60000));
    assertEquals(MiniWidgetModel.LoadState.READY, model.getState());
  }

  @After
  public void tearDown() {
    web.close();
  }

  @Test
  public void refreshSetsAlarmAtTheIntervalAndFiringItRefreshes() {
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The trigger time must lie between placing and now, each plus the interval: placed at t and
    // checked at t+3000, it must fall in [t+600000, t+603000].
    assertTrue(alarm.triggerAtTime >= placedAt + INTERVAL_MILLIS);
    assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + INTERVAL_MILLIS);
    // The pending operation must be a broadcast aimed at UpdateReceiver.
    assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
    assertEquals(UpdateReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

    WeatherForecastItem weather = model.getWeatherForecast();
    // With the status removed first, a status found afterwards can only have come from the fired
    // refresh.
    GenieApplication.getPrefs().edit().remove(NewsConfig.STATUS).commit();
    long firedAt = System.currentTimeMillis();
    alarms.fireAlarm(alarm);
    assertTrue(AndroidHost.settle(60000));
    // Checked by identity: a new forecast object shows the weather was replaced even if its values
    // are the same.
    assertNotSame(weather, model.getWeatherForecast());
    // Not a manual refresh: the news comes from the 15-minute cache.
    assertEquals("News: cached headlines (up to 15 minutes old).", status());
    // The fired refresh sets the next alarm.
    assertEquals(1, alarms.getScheduledAlarms().size());
    // Measured from firedAt, so the remaining alarm was set by the fired refresh rather than left
    // over from setup.
    assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= firedAt + INTERVAL_MILLIS);
  }

  @Test
  public void refreshReceiverRefreshesOnlyWhatItIsAskedFor() {
    WeatherForecastItem weather = model.getWeatherForecast();
    List<NewsItem> news = model.getNewsStories();
    GenieApplication.getPrefs().edit().remove(NewsConfig.STATUS).commit();

    refresh("requestWeather");
    assertNotSame(weather, model.getWeatherForecast());
    // assertSame on the list: a weather-only refresh leaves the news list object untouched.
    assertSame(news, model.getNewsStories());
    // A weather-only refresh writes no news status.
    assertNull(status());

    weather = model.getWeatherForecast();
    refresh("requestNews");
    assertSame(weather, model.getWeatherForecast());
    assertNotSame(news, model.getNewsStories());
    // The news list is a new object but holds the same number of stories.
    assertEquals(news.size(), model.getNewsStories().size());
    assertEquals("News: cached headlines (up to 15 minutes old).", status());
  }

  private void refresh(String extra) {
    // An explicit intent to the receiver; the boolean extra named by the caller selects what gets
    // refreshed.
    app.sendBroadcast(new Intent(app, GenieRefreshReceiver.class).putExtra(extra, true));
    assertTrue(AndroidHost.settle(60000));
  }

  private static String status() {
    return GenieApplication.getPrefs().getString(NewsConfig.STATUS, null);
  }
}
