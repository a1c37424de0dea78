/*
 * Builds its whole layout from the shared model in showPages: tab and page 0 are the weather, and
 * tab i is topic i-1 of a topic list copied at build time. Pages are filled through requestPage,
 * the PageProvider callback. While resumed, it observes the controller, turning progress, success
 * and failure into the refresh indicator, a rebuild of the pages, or a toast. On resume it
 * compares a snapshot taken before Settings and reloads or redraws when topics, location or units
 * changed. Widget intents choose the page and may open a story.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.GeniePreferences;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.activities.actionbar.ActionBarHelper;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetManager;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.ProgressObserver;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsReader;
import com.google.android.apps.genie.geniewidget.openmeteo.services.DataService;
import com.google.android.apps.genie.geniewidget.openmeteo.services.DataService.ClickedWidgetItemType;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.PageView;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.ScrollPageView;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.Tab;
import com.google.android.apps.genie.geniewidget.openmeteo.ui.TabView;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.LocaleUtils;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.TemperatureConverter;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.TimeOfDayHelper;
import com.google.android.apps.genie.geniewidget.openmeteo.view.CurveView;
import com.google.android.apps.genie.geniewidget.openmeteo.view.NewsItemView;
import com.google.android.apps.genie.geniewidget.openmeteo.view.NewsSectionView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The screen the widget opens: tabs over pages, the weather first, then one page of stories per
 * news topic of the model. A story tap shows its summary.
 */
public class NewsActivity extends Activity implements TabView.TabSelectedListener,
    ScrollPageView.PageProvider, ScrollPageView.PageEventObserver, View.OnClickListener {

  /**
   * The extra holding the index of the clicked widget item; handleIntent passes -1 when it is
   * absent.
   */
  private static final String EXTRA_INDEX = "com.google.android.apps.genie.geniewidget.openmeteo.INDEX";

  /** The action type logged when a story is opened from this screen. */
  private static final int ACTION_OPEN_STORY = 1;

  private GenieApplication app;
  private MiniWidgetModel model;
  private ActionBarHelper actionBar;
  private TabView tabView;
  private ScrollPageView pages;
  /** The topics of the pages from 1 on, copied from the model when the pages were built. */
  private List<NewsTopic> topics;
  /** Taken when leaving for the settings; onResume compares it and drops it. */
  private GeniePreferences.PreferencesSnapshot snapshot;

  /** The controller may call from a background thread, so each call moves to the UI thread. */
  private final ProgressObserver progressObserver = new ProgressObserver() {
    public void invalidate() {
      // Only images are updated, so the rows already built keep their place.
      runOnUiThread(() -> refreshImages());
    }

    public void success() {
      runOnUiThread(() -> {
        actionBar.setRefreshActionItemState(false);
        // Rebuilds the layout from the model and keeps the current page, clamped to the new number
        // of topics.
        showPages(pages.getCurrentPage());
      });
    }

    public void progress(Task task, int percentComplete) {
      // Any progress report turns the indicator on; the percentage is not shown.
      runOnUiThread(() -> actionBar.setRefreshActionItemState(true));
    }

    public void failure(Exception x) {
      runOnUiThread(() -> {
        actionBar.setRefreshActionItemState(false);
        // The toast shows only when the model has nothing to display; with earlier data, a failure
        // only stops the indicator.
        if (!model.hasData()) {
          Toast.makeText(NewsActivity.this, R.string.news_load_failed, Toast.LENGTH_LONG).show();
        }
      });
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (GenieApplication) getApplicationContext();
    model = app.getMiniWidgetModel();
    actionBar = ActionBarHelper.createInstance(this);
    // showPages must run before handleIntent, which reads topics, pages and tabs.
    showPages(0);
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent from now on.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MiniWidgetController controller = app.getMiniWidgetController();
    MiniWidgetManager manager = app.getMiniWidgetManager();
    controller.registerProgressObserver(progressObserver);
    // The indicator is set from the controller's state, because progress sent while paused never
    // reached the unregistered observer.
    actionBar.setRefreshActionItemState(controller.isRequestInFlight());
    if (snapshot != null) {
      // Topic or location changes need new data, so the model reloads. A unit change only rebuilds
      // the weather page and redraws the widget, since temperatures are converted when drawn.
      if (snapshot.preferredTopicsChanged() || snapshot.customTopicsChanged()
          || snapshot.useMyLocationChanged() || snapshot.preferLocationChanged()) {
        manager.requestReload();
      } else if (snapshot.useCelsiusChanged()) {
        // Page 0 is cleared first so that requestPage adds exactly one fresh view.
        PageView weatherPage = pages.getPage(0);
        weatherPage.removeAllViews();
        requestPage(weatherPage);
        manager.requestRedraw();
      }
      // Dropped after one use, so a later resume without a visit to Settings compares nothing.
      snapshot = null;
    }
    // Checked on every resume, with or without a visit to Settings.
    if (model.hasAppLocaleChanged()) {
      model.resetAppLocale();
      manager.requestReload();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Matches the registration in onResume, so a paused screen gets no progress calls.
    app.getMiniWidgetController().unregisterProgressObserver(progressObserver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.news_menu, menu);
    actionBar.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_refresh) {
      // The indicator turns on once progress is reported through the observer.
      app.getMiniWidgetManager().requestReload();
    } else if (item.getItemId() == R.id.menu_settings) {
      // Taken before Settings opens, so onResume can tell which preferences changed there.
      snapshot = app.getGeniePreferences().newPreferencesSnapshot();
      startActivity(new Intent(this, SettingsActivity.class));
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /** Builds the tabs and pages afresh from the model and shows the given page. */
  private void showPages(int page) {
    // Setting the content view again drops the old tabs and pages, so every page is created and
    // filled anew.
    setContentView(R.layout.news_activity);
    // Copied so tab and page indexes stay in step with this list even if the model's list changes
    // later.
    topics = new ArrayList<NewsTopic>(model.getCurrentNewsTopics());
    tabView = TabView.createTabView(this);
    tabView.addTab(getString(R.string.news_tab_weather), "weather");
    for (NewsTopic topic : topics) {
      // A topic without a name is labelled with its key.
      tabView.addTab(topic.topicName != null ? topic.topicName : topic.topicKey, topic.topicKey);
    }
    tabView.setTabViewListener(this);
    ((ViewGroup) findViewById(R.id.NewsRoot)).addView(tabView, 0);
    pages = (ScrollPageView) findViewById(R.id.NewsPages);
    pages.setPageProvider(this);
    pages.setPageEventObserver(this);
    pages.setTotalPages(topics.size() + 1);
    // Clamps to the last page, e.g. with 3 topics there are 4 pages, so a request for page 6 shows
    // page 3.
    selectPage(Math.min(page, topics.size()));
  }

  private void selectPage(int page) {
    pages.showPage(page);
    // Pages and tabs share indexes, so one number selects both.
    tabView.setSelectedTab(tabView.getTab(page));
  }

  /** Shows what the widget item behind the intent points at: a story, the weather or no news. */
  private void handleIntent(Intent intent) {
    String data = intent.getDataString();
    if (data == null) {
      return;
    }
    DataService dataService = app.getDataService();
    // Without the extra, -1 is passed on as the index.
    int index = intent.getIntExtra(EXTRA_INDEX, -1);
    // The data string is matched by substring, and weather is tested first.
    if (data.contains("weather#")) {
      dataService.setClickedWidgetItemType(ClickedWidgetItemType.WEATHER, index);
      selectPage(0);
    } else if (data.contains("news#")) {
      // "no-news" carries no index, so no item is found and the first page shows.
      dataService.setClickedWidgetItemType(ClickedWidgetItemType.NEWS, index);
      NewsItem item = dataService.getClickedWidgetNewsItem();
      // A topic built from the item's topic id is searched in topics. When it is not found,
      // indexOf gives -1, so page becomes 0 and no story opens.
      int page = (item == null) ? 0 : topics.indexOf(new NewsTopic(item.getTopicId())) + 1;
      selectPage(page);
      if (page > 0) {
        // The section is the page's first child, so the page must already have been filled by
        // requestPage.
        NewsSectionView section = (NewsSectionView) pages.getPage(page).getChildAt(0);
        section.setSelectedNewsItem(section.getNewsItemView(item.getGuid()));
        NewsReader.show(this, item);
      }
    }
  }

  public void onTabSelected(View tab) {
    // Each tab carries its index, which is also its page number.
    pages.showPage(((Tab) tab).getIndex());
  }

  public void onPageShown(PageView pageView) {
    // Keeps the tab bar in step when the user scrolls to another page.
    tabView.setSelectedTab(tabView.getTab(pageView.getPageNumber()));
  }

  public boolean requestPage(PageView pageView) {
    int n = pageView.getPageNumber();
    // Page n above 0 shows the stories of topics[n - 1], e.g. page 2 shows the second topic.
    pageView.addView(n == 0 ? buildWeatherPage() : NewsSectionView.createNewsSectionView(this,
        model.getNewsStories(topics.get(n - 1).topicKey), this));
    // Always reports the page as filled.
    return true;
  }

  /** A story tap. */
  public void onClick(View v) {
    NewsItem item = ((NewsItemView) v).getNewsItemData();
    NewsReader.show(this, item);
    // The item's own event id and index are logged with ACTION_OPEN_STORY after the reader opens.
    app.getMiniWidgetController().logClick(item.getEventId(), item.getIndex(), ACTION_OPEN_STORY);
  }

  /** Shows the news images that have been loaded since the rows were built. */
  private void refreshImages() {
    // Pages 1 to topics.size() hold stories, and a page not yet filled has no child, so it is
    // skipped.
    for (int i = 1; i <= topics.size(); i++) {
      PageView page = pages.getPage(i);
      ViewGroup section = (page.getChildCount() > 0) ? (ViewGroup) page.getChildAt(0) : null;
      for (int j = 0; section != null && j < section.getChildCount(); j++) {
        // Only NewsItemView children are updated; any other children of a section are left as they
        // are.
        if (section.getChildAt(j) instanceof NewsItemView) {
          NewsItemView row = (NewsItemView) section.getChildAt(j);
          row.updateImage(row.getNewsItemData().getThumbnailUri());
        }
      }
    }
  }

  private View buildWeatherPage() {
    // Without a forecast, the page is a single padded message.
    final WeatherForecastItem weather = model.getWeatherForecast();
    if (weather == null) {
      TextView none = new TextView(this);
      none.setText(R.string.news_weather_none);
      none.setPadding(24, 24, 24, 24);
      return none;
    }
    long now = System.currentTimeMillis();
    // The condition in effect now feeds the headline, icon and details.
    WeatherCondition cur = weather.getCurrentCondition(now);
    View view = getLayoutInflater().inflate(R.layout.weather_page, null);
    setText(view, R.id.WeatherCity, weather.getLocation());
    // 0 means no drawable was found, and the layout's own image stays.
    int icon = app.getWeatherIconResource(cur.getImageUrl(), MiniWidgetController.IconSize.XL);
    if (icon != 0) {
      ((ImageView) view.findViewById(R.id.WeatherIcon)).setImageResource(icon);
    }
    setText(view, R.id.WeatherTemp, localizeTemp(cur.getTemperature()));
    setText(view, R.id.WeatherDescription, cur.getDescription());
    setText(view, R.id.WeatherHighLow, getString(R.string.news_high_low,
        localizeTemp(cur.getHighTemp()), localizeTemp(cur.getLowTemp())));
    setText(view, R.id.WeatherDetails,
        getString(R.string.news_wind_humidity, cur.getWind(), cur.getHumidity()));

    final TextView atTime = (TextView) view.findViewById(R.id.WeatherAtTime);
    ViewGroup curveFrame = (ViewGroup) view.findViewById(R.id.WeatherCurve);
    List<WeatherCondition> hourly = weather.getHourlyData();
    // CurveView needs two points and a sunrise and sunset to draw.
    if (hourly.size() >= 2 && cur.getSunrise() != null && cur.getSunset() != null) {
      float[] temperatures = new float[hourly.size()];
      float[] precipitation = new float[hourly.size()];
      for (int i = 0; i < temperatures.length; i++) {
        // The curve gets temperatures converted to the preferred unit, while precipitation is
        // passed as given.
        temperatures[i] = toPreferredUnit(hourly.get(i).getTemperature());
        precipitation[i] = hourly.get(i).getProbPrecipitation();
      }
      // Shows the condition in effect at the chosen time, formatted with the device's time format.
      CurveView.ForecastTimeChangedListener listener = time -> {
        WeatherCondition at = weather.getCurrentCondition(time);
        atTime.setText(getString(R.string.news_condition_at,
            DateFormat.getTimeFormat(this).format(new Date(time)),
            localizeTemp(at.getTemperature()), at.getDescription()));
      };
      // The curve spans from the first hour's start to the last hour's end.
      curveFrame.addView(new CurveView(this, listener, temperatures, precipitation,
          hourly.get(0).getTimestamp(), hourly.get(hourly.size() - 1).getEndTimestamp(),
          cur.getSunrise(), cur.getSunset()));
      // Called once with now, so the label shows the current condition before any interaction.
      listener.timeChanged(now);
    } else {
      // Without enough data, both the curve and its time label are hidden.
      curveFrame.setVisibility(View.GONE);
      atTime.setVisibility(View.GONE);
    }

    ViewGroup days = (ViewGroup) view.findViewById(R.id.WeatherForecasts);
    // One Calendar, in the default time zone, is reused for every day.
    Calendar calendar = Calendar.getInstance();
    for (WeatherCondition day : weather.getForecasts()) {
      // The middle of the day's slice names the day whatever the time zone.
      int dow = TimeOfDayHelper.getDayOfWeek(calendar,
          (day.getTimestamp() + day.getEndTimestamp()) / 2);
      // One plain text row is added per daily forecast, in forecast order.
      TextView row = new TextView(this);
      row.setText(getString(R.string.news_forecast_day, TimeOfDayHelper.getDayOfWeekName(dow),
          localizeTemp(day.getHighTemp()), localizeTemp(day.getLowTemp()), day.getDescription()));
      days.addView(row);
    }
    return view;
  }

  /**
   * The id must name a TextView inside the given view.
   */
  private static void setText(View parent, int id, CharSequence text) {
    ((TextView) parent.findViewById(id)).setText(text);
  }

  /** A Celsius temperature in the preferred unit with a degree sign, as the widget shows it. */
  private String localizeTemp(int celsius) {
    // -999 marks a missing temperature.
    return (celsius == -999 ? "--" : Integer.toString(toPreferredUnit(celsius))) + "\u00B0";
  }

  /**
   * The unit preference is read on every call; without a stored choice, LocaleUtils decides from
   * the default locale.
   */
  private int toPreferredUnit(int celsius) {
    boolean prefersCelsius = app.getBooleanPreference(R.string.pref_key_use_celsius,
        LocaleUtils.prefersCelsius(Locale.getDefault()));
    return prefersCelsius ? celsius : TemperatureConverter.celsiusToFahrenheit(celsius);
  }
}
