package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieRefreshService;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel.LoadState;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsConfig;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.TemperatureConverter;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The widget as a launcher places it: drawing, its layouts, the refresh, Retry and reload. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  /**
   * The whole text of the loading layout, which an ignored widget keeps showing after the refresh.
   */
  private static final String LOADING = "Loading news and weather…";

  private GenieApplication app;
  private MiniWidgetModel model;
  private WebStandIns web;

  @Before
  public void setUp() throws Exception {
    app = (GenieApplication) AndroidHost.app();
    model = app.getMiniWidgetModel();
    // The weather of a preferred city; nine news topics of three stories each.
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
        .putString(app.getString(R.string.pref_key_prefer_location), "London")
        .putString(app.getString(R.string.pref_key_news_topics), "h,w,n,b,t,e,s,m,snc")
        .commit();
    web = WebStandIns.start();
  }

  @After
  public void tearDown() {
    web.close();
  }

  @Test
  public void placedWidgetLoadsThenShowsHeadlinesAndWeather() {
    setCelsius(true);
    int id = place(1)[0];
    assertEquals(LOADING, AndroidHost.text(AndroidHost.widgetView(id)));
    // Placing a widget must have started the refresh service; peek looks at the started service
    // without consuming it.
    assertEquals(GenieRefreshService.class.getName(),
        shadowOf(app).peekNextStartedService().getComponent().getClassName());

    assertTrue(AndroidHost.runUntil(this::refreshed, 60000));
    View widget = AndroidHost.widgetView(id);
    // 20 of the 27 stories, taken in turn from each topic: the ninth topic's first one is shown.
    List<String> headlines = headlines(widget);
    // Twenty headlines are shown out of the 27 stories the nine topics provide.
    assertEquals(20, headlines.size());
    assertTrue(headlines.contains("Astronomers map distant galaxy cluster"));
    // With Celsius on, the shown temperature is the model's value unchanged, followed by a degree
    // sign.
    assertEquals(current().getTemperature() + "°", text(widget, R.id.weather_temp));
    ImageView icon = widget.findViewById(R.id.weather_icon);
    assertEquals(View.VISIBLE, icon.getVisibility());
    assertNotNull(icon.getDrawable());
  }

  @Test
  public void configuredWidgetsGetTheirOwnLayoutAndIgnoredOnesAreNotDrawn() {
    // Fahrenheit is chosen so the weather widget's high and low are checked after conversion.
    setCelsius(false);
    int[] ids = place(3);
    int news = ids[0];
    int weather = ids[1];
    int ignored = ids[2];
    // Configured, or the configuration cancelled, before the refresh draws them again.
    app.getMiniWidgetController().getWidgetConfig().setPrefs(news, true, false);
    app.getMiniWidgetController().getWidgetConfig().setPrefs(weather, false, true);
    // Set before the refresh draws, so this widget is skipped and keeps its loading layout.
    GenieApplication.getPrefs().edit()
        .putBoolean("ignore_unconfigured_widget_" + ignored, true).commit();
    assertTrue(AndroidHost.runUntil(this::refreshed, 60000));

    View newsView = AndroidHost.widgetView(news);
    assertNull(newsView.findViewById(R.id.weather));
    assertEquals("City council approves new riverside park", headlines(newsView).get(0));

    View weatherView = AndroidHost.widgetView(weather);
    assertNull(weatherView.findViewById(R.id.news_flip));
    WeatherCondition now = current();
    // The city label reads "London, England", although the preference holds only "London".
    assertEquals("London, England", text(weatherView, R.id.weather_city));
    assertEquals(now.getDescription(), text(weatherView, R.id.weather_condition));
    assertEquals(fahrenheit(now.getHighTemp()), text(weatherView, R.id.weather_high));
    assertEquals(fahrenheit(now.getLowTemp()), text(weatherView, R.id.weather_low));

    // The ignored widget still shows the loading text it got when placed.
    assertEquals(LOADING, AndroidHost.text(AndroidHost.widgetView(ignored)));
  }

  @Test
  public void retryAndManualReloadResetRedrawAndFetchTheNewsAgain() throws Exception {
    web.close();
    unreachable();
    int id = place(1)[0];
    assertTrue(AndroidHost.settle(60000));
    assertEquals("Couldn't load news and weather. | Retry",
        AndroidHost.text(AndroidHost.widgetView(id)));

    web = WebStandIns.start();
    AndroidHost.widgetView(id).findViewById(R.id.retrynow).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Checked right after idling: Retry has reset the model to NEW and redrawn the loading layout
    // before any new data arrives.
    assertEquals(LoadState.NEW, model.getState());
    assertEquals(LOADING, AndroidHost.text(AndroidHost.widgetView(id)));
    assertTrue(AndroidHost.runUntil(this::refreshed, 60000));
    assertEquals(20, headlines(AndroidHost.widgetView(id)).size());

    // Within the news cache's 15 minutes, a manual reload (menu Refresh) fetches the feeds again.
    GenieApplication.getPrefs().edit().remove(NewsConfig.STATUS).commit();
    app.getMiniWidgetManager().requestReload();
    assertTrue(AndroidHost.runUntil(this::refreshed, 60000));
    // "updated successfully" rather than the cached-headlines status shows the feeds were fetched
    // again.
    assertEquals("News: updated successfully.",
        GenieApplication.getPrefs().getString(NewsConfig.STATUS, null));
  }

  /** Places widgets as a launcher does: Robolectric sends the provider their update. */
  private int[] place(int count) {
    // createWidgets returns the new ids in creation order, and the tests index into them.
    return shadowOf(AppWidgetManager.getInstance(app))
        .createWidgets(MiniWidgetProvider.class, R.layout.miniwidget, count);
  }

  private boolean refreshed() {
    // FAILED also counts as finished, so waits end when loading fails too; the tests then check
    // the drawn result themselves.
    return !app.getMiniWidgetController().isRequestInFlight()
        && (model.getState() == LoadState.READY || model.getState() == LoadState.FAILED);
  }

  private void setCelsius(boolean celsius) {
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_celsius), celsius).commit();
  }

  /** Points the web proxy at a closed port, so every request fails at once. */
  private static void unreachable() throws Exception {
    // Port 0 lets the system pick a free port; closing the socket at once leaves a loopback port
    // with nothing listening, so connections are refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    for (String scheme : new String[] {"http", "https"}) {
      System.setProperty(scheme + ".proxyHost", "127.0.0.1");
      // Both the http and https proxy settings point at the closed port.
      System.setProperty(scheme + ".proxyPort", Integer.toString(closed.getLocalPort()));
    }
  }

  private WeatherCondition current() {
    // The condition for the current time, which the drawn weather is compared against.
    return model.getWeatherForecast().getCurrentCondition(System.currentTimeMillis());
  }

  private static String fahrenheit(int celsius) {
    // The converted value plus a degree sign, the form the high and low fields are expected to
    // show in Fahrenheit mode.
    return TemperatureConverter.celsiusToFahrenheit(celsius) + "°";
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static List<String> headlines(View widget) {
    // Each child of the flipper is one story view with its headline in news_headline; a widget
    // without news_flip makes this throw a NullPointerException.
    ViewGroup flipper = widget.findViewById(R.id.news_flip);
    List<String> out = new ArrayList<String>();
    for (int i = 0; i < flipper.getChildCount(); i++) {
      out.add(text(flipper.getChildAt(i), R.id.news_headline));
    }
    return out;
  }
}

