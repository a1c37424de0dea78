/*
 * Exercises the news screen against data loaded by real refreshes from WebStandIns. It covers tabs
 * and story pages per topic, a story's summary dialog with its link and click log, and widget
 * intents that select a page or story. It also covers the weather page text, forecasts too thin
 * for a curve, the refresh menu, failure toasts, and what returning from settings or a locale
 * change redoes. setUp stores two sections, one search and a fixed city in Fahrenheit; tearDown
 * stops the server and restores the default locale. refresh reloads and waits for a given
 * LoadState, show builds the activity and drains the main looper, and reloading detects an emptied
 * model with a refresh started.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.LoopbackServer;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel.LoadState;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.proto.GenieServiceMessageTypes;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.ScrollPageView;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.TabView;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.TemperatureConverter;
import com.google.android.apps.genie.geniewidget.openmeteo.view.CurveView;
import com.google.android.apps.genie.geniewidget.openmeteo.view.NewsItemView;
import com.google.android.news.masf.MobileServiceMux;
import com.google.common.io.protocol.ProtoBuf;

import host.AndroidHost;
import host.WebStandIns;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The news and weather screen over data refreshed through the web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

  /**
   * Saved at construction so that tearDown can undo the German locale set by the language test.
   */
  private final Locale locale = Locale.getDefault();
  private final GenieApplication app = (GenieApplication) RuntimeEnvironment.getApplication();
  private final MiniWidgetModel model = app.getMiniWidgetModel();
  private WebStandIns web;
  private ActivityController<NewsActivity> screen;
  private NewsActivity activity;

  @Before
  public void setUp() throws Exception {
    web = WebStandIns.start();
    // Two sections, a search that finds many stories, and the weather of a chosen city.
    put(R.string.pref_key_news_topics, "h,w");
    put(R.string.pref_key_custom_topics, "the");
    put(R.string.pref_key_prefer_location, "London");
    put(R.string.pref_key_use_celsius, false);
  }

  @After
  public void tearDown() {
    web.close();
    Locale.setDefault(locale);
  }

  /**
   * Booleans go through putBoolean and every other value is cast to String, so any other type
   * throws ClassCastException. commit writes synchronously before the test goes on.
   */
  private void put(int key, Object value) {
    String k = app.getString(key);
    (value instanceof Boolean ? GenieApplication.getPrefs().edit().putBoolean(k, (Boolean) value)
        : GenieApplication.getPrefs().edit().putString(k, (String) value)).commit();
  }

  private void refresh(LoadState end) {
    app.refreshDataModel();
    // Waits up to 60 s; the request must also have finished, so later assertions see its final
    // result.
    assertTrue(AndroidHost.runUntil(() -> !app.getMiniWidgetController().isRequestInFlight()
        && model.getState() == end, 60000));
  }

  private void showLoaded() {
    refresh(LoadState.READY);
    show(null);
  }

  private void show(Intent intent) {
    // setup runs create, start and resume; the idle then runs whatever those posted before any
    // view is read.
    screen = Robolectric.buildActivity(NewsActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    activity = screen.get();
  }

  private ScrollPageView pages() {
    return (ScrollPageView) activity.findViewById(R.id.NewsPages);
  }

  private TabView tabs() {
    // The tab strip is the first child of NewsRoot.
    return (TabView) ((ViewGroup) activity.findViewById(R.id.NewsRoot)).getChildAt(0);
  }

  private View page(int n) {
    // Each page holds its content as its first child, so page(0) is the weather view and page(n)
    // the nth topic's list of stories.
    return pages().getPage(n).getChildAt(0);
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  /**
   * Expected temperatures are in Fahrenheit because setUp turns Celsius off. The converter's
   * result gets a degree sign appended.
   */
  private static String f(int celsius) {
    return TemperatureConverter.celsiusToFahrenheit(celsius) + "\u00B0";
  }

  /** The model was emptied and a refresh (GenieRefreshService) asked for. */
  private boolean reloading() {
    // peek leaves the started service queued, so later checks can still read it.
    return !model.hasData() && shadowOf(app).peekNextStartedService() != null;
  }

  @Test
  public void aTabAndAPageOfStoriesPerTopic() {
    showLoaded();
    // Weather is always tab 0, so topic i sits at tab and page i, which the loop relies on when it
    // reads topics.get(i - 1).
    assertEquals("WEATHER | TOP STORIES | WORLD | THE", AndroidHost.text(tabs()));
    // The pages sit below the tabs, and their container at the pager's own top.
    assertTrue(pages().getTop() > 0);
    assertEquals(0, pages().getChildAt(0).getTop());
    List<NewsTopic> topics = model.getCurrentNewsTopics();
    for (int i = 1; i <= 3; i++) {
      tabs().getTab(i).performClick();
      assertEquals(i, pages().getCurrentPage());
      List<NewsItem> stories = model.getNewsStories(topics.get(i - 1).topicKey);
      ViewGroup section = (ViewGroup) page(i);
      assertEquals(stories.size(), section.getChildCount());
      for (int j = 0; j < stories.size(); j++) {
        View row = section.getChildAt(j);
        assertEquals(stories.get(j).getTitle(), text(row, R.id.NewsTitleTextView));
        String sourceAge = text(row, R.id.NewsSnippetTextView);
        // A row's second line is its source, a dash, and an age ending in "ago"; the whole string
        // is the failure message.
        assertTrue(sourceAge, sourceAge.startsWith(stories.get(j).getSource() + " - ")
            && sourceAge.endsWith(" ago"));
      }
    }
  }

  @Test
  public void aStoryTapShowsItsSummaryOpensTheOriginalAndLogsTheClick() throws Exception {
    showLoaded();
    // The second row on the first topic page.
    NewsItemView row = (NewsItemView) ((ViewGroup) page(1)).getChildAt(1);
    NewsItem story = row.getNewsItemData();
    // RSS stories carry no event id; a story that has one gets its click sent to the log.
    story.setLogInfo(new byte[0], story.getIndex());
    try (LoopbackServer log = LoopbackServer.start()) {
      MobileServiceMux.initialize(log.url("/masf/"), "", "", "", "", 5000);
      row.performClick();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(story.getTitle(), shadowOf(dialog).getTitle().toString());
      assertTrue(shadowOf(dialog).getMessage().toString().contains(story.getSnippet()));
      // The positive button opens the story, so the next started activity must be ACTION_VIEW on
      // its link URL.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(story.getLinkUrl(), view.getDataString());
      // The log is sent off the main thread, so this waits up to 10 s for the POST. It then parses
      // the first body as a GENIE_LOG_REQUEST and checks that field 5 holds the story's index.
      assertTrue(AndroidHost.runUntil(() -> log.requests.contains("POST /masf/genie/l"), 10000));
      ProtoBuf click = new ProtoBuf(GenieServiceMessageTypes.GENIE_LOG_REQUEST);
      click.parse(log.requestBodies.get(0));
      assertEquals(story.getIndex(), click.getInt(5));
    }
  }

  @Test
  public void widgetIntentsLandOnTheirItem() {
    refresh(LoadState.READY);
    List<NewsItem> found = model.getNewsStories("the");
    // The search's last story lies far down its page. Its intent must select page 3, mark tab 3
    // and open the story's dialog.
    NewsItem story = found.get(found.size() - 1);
    show(MiniWidgetProvider.buildStoryIntent(app, story));
    assertEquals(3, pages().getCurrentPage());
    assertTrue(tabs().getTab(3).isSelected());
    // Scrolled down to the story's row, far below the first rows.
    assertTrue(pages().getPage(3).getScrollY() > 0);
    assertEquals(story.getTitle(),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    // A data URI built from the package name and ".weather#1" must bring the weather page forward.
    screen.newIntent(new Intent(activity, NewsActivity.class)
        .setData(Uri.parse(app.getPackageName() + ".weather#1")));
    assertEquals(0, pages().getCurrentPage());
    assertTrue(tabs().getTab(0).isSelected());
    tabs().getTab(2).performClick();
    // After moving to tab 2, a story intent that carries no story also lands on the weather page.
    screen.newIntent(MiniWidgetProvider.buildStoryIntent(app, null));
    assertEquals(0, pages().getCurrentPage());
  }

  @Test
  public void theWeatherPage() {
    showLoaded();
    WeatherForecastItem weather = model.getWeatherForecast();
    // The expected text is the location and current conditions, then the hour under the touch at
    // the curve's left edge, then one line per daily forecast.
    WeatherCondition now = weather.getCurrentCondition(System.currentTimeMillis());
    WeatherCondition first = weather.getHourlyData().get(0);
    // A touch at the curve's left edge tells the first hour.
    ViewGroup curve = (ViewGroup) page(0).findViewById(R.id.WeatherCurve);
    assertTrue(curve.getChildAt(0) instanceof CurveView);
    // A down event at x 0, y 0 picks the first hourly point.
    curve.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    StringBuilder expected = new StringBuilder(weather.getLocation() + " | "
        + f(now.getTemperature()) + " | " + now.getDescription() + " | High "
        + f(now.getHighTemp()) + " \u00B7 Low " + f(now.getLowTemp()) + " | Wind " + now.getWind()
        + " mph \u00B7 Humidity " + now.getHumidity() + "% | At "
        + android.text.format.DateFormat.getTimeFormat(activity).format(first.getTimestamp())
        + ": " + f(first.getTemperature()) + ", " + first.getDescription());
    for (WeatherCondition day : weather.getForecasts()) {
      // Each day is named by the weekday at the midpoint of its start and end, not at either
      // boundary.
      expected.append(" | ").append(new SimpleDateFormat("EEEE").format(
          (day.getTimestamp() + day.getEndTimestamp()) / 2)).append(": ").append(
          f(day.getHighTemp()) + " / " + f(day.getLowTemp()) + ", " + day.getDescription());
    }
    assertEquals(expected.toString(), AndroidHost.text(page(0)));
  }

  @Test
  public void aForecastTooThinForACurveDrawsNone() {
    long now = System.currentTimeMillis();
    long hour = 3600000L;
    // One hourly point with sunrise and sunset, then three points without them.
    for (int points = 1; points <= 3; points += 2) {
      String sun = points == 1 ? "6:00" : null;
      WeatherForecastItem weather = new WeatherForecastItem("Atlantis");
      weather.setCurrentCondition(new WeatherCondition(now - hour, now + hour, null, "Fog", null,
          10, 12, 5, "3", "90", sun, sun));
      for (int i = 0; i < points; i++) {
        weather.addHourlyDatapoint(new WeatherCondition(now + (i - 1) * hour, now + i * hour,
            null, "Fog", null, 10, -999, -999, "3", "90", null, null));
      }
      // Fills the model directly with only this weather item, with no refresh, and show builds a
      // fresh activity on each pass.
      model.setData(true, true, List.<DashboardItem>of(weather), now);
      show(null);
      assertEquals("Atlantis", text(page(0), R.id.WeatherCity));
      assertEquals(View.GONE, page(0).findViewById(R.id.WeatherCurve).getVisibility());
      assertEquals(View.GONE, page(0).findViewById(R.id.WeatherAtTime).getVisibility());
    }
  }

  @Test
  public void refreshReloadsShowingProgressThenRebuildsThePages() {
    showLoaded();
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    View pages = pages();
    // The menu is created on a RoboMenu so the refresh item's action view can be read: a
    // ProgressBar while LOADING, then none once READY.
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    assertTrue(reloading());
    assertTrue(AndroidHost.runUntil(() -> model.getState() == LoadState.LOADING
        && menu.findItem(R.id.menu_refresh).getActionView() instanceof ProgressBar, 30000));
    assertTrue(AndroidHost.runUntil(() -> model.getState() == LoadState.READY
        && menu.findItem(R.id.menu_refresh).getActionView() == null, 60000));
    // The pages are rebuilt as a new view, not updated in place.
    assertNotSame(pages, pages());
  }

  @Test
  public void aFailureWithNothingToShowIsToldOnlyWhileShown() throws Exception {
    // Both proxy ports point at a port with no listener, so the refreshes below fail.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("http.proxyPort", "" + closed.getLocalPort());
      System.setProperty("https.proxyPort", "" + closed.getLocalPort());
    }
    show(null);
    // A failure while paused shows no toast; after resume, a second failed refresh shows
    // news_load_failed.
    screen.pause();
    refresh(LoadState.FAILED);
    assertNull(ShadowToast.getLatestToast());
    screen.resume();
    app.refreshDataModel();
    assertTrue(AndroidHost.runUntil(() -> ShadowToast.getLatestToast() != null, 60000));
    assertEquals(app.getString(R.string.news_load_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void returningFromSettingsRedoesWhatTheChangesNeed() {
    showLoaded();
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    screen.pause();
    // Changing only the unit redraws the temperature in Celsius and broadcasts MINIWIDGET_UPDATE,
    // without emptying the model.
    put(R.string.pref_key_use_celsius, true);
    // Clearing first makes get(0) below the broadcast caused by resume.
    shadowOf(app).clearBroadcastIntents();
    screen.resume();
    WeatherCondition now = model.getWeatherForecast().getCurrentCondition(System.currentTimeMillis());
    assertEquals(now.getTemperature() + "\u00B0", text(page(0), R.id.WeatherTemp));
    assertEquals(app.getPackageName() + ".MINIWIDGET_UPDATE",
        shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(model.hasData());

    // Changing the topics or the preferred city must instead empty the model and start a refresh.
    // Started services are cleared first, so reloading sees only that refresh.
    for (int key : new int[] {R.string.pref_key_news_topics, R.string.pref_key_prefer_location}) {
      shadowOf(activity).clickMenuItem(R.id.menu_settings);
      screen.pause();
      put(key, "Paris");
      shadowOf(app).clearStartedServices();
      screen.resume();
      assertTrue(reloading());
    }
  }

  @Test
  public void aNewLanguageSinceTheLoadReloadsOnResume() {
    showLoaded();
    screen.pause();
    // A default locale that differs from the one at load time makes resume reload.
    Locale.setDefault(Locale.GERMANY);
    screen.resume();
    assertTrue(reloading());
  }
}
