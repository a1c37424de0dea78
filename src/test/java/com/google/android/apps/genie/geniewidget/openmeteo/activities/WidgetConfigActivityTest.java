package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel.LoadState;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.WidgetPrefsParser;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Each placed widget draws what its configuration chose; a cancelled one is not drawn. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {

  @Test
  public void configuredWidgetsDrawTheirChoiceAndACancelledOneIsNotDrawn() throws Exception {
    GenieApplication app = (GenieApplication) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = GenieApplication.getPrefs();
    // The preferred city is set before anything loads, so the weather widget's text can later be
    // checked for "Paris".
    prefs.edit().putString(app.getString(R.string.pref_key_prefer_location), "Paris").commit();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    // Because every update recreates the views, any redraw produces a new View object, which is
    // what lets the final assertSame prove the cancelled widget was never redrawn.
    widgets.setAlwaysRecreateViewsDuringUpdate(true);
    int weather = widgets.createWidget(MiniWidgetProvider.class, R.layout.miniwidget);
    int news = widgets.createWidget(MiniWidgetProvider.class, R.layout.miniwidget);
    int cancelled = widgets.createWidget(MiniWidgetProvider.class, R.layout.miniwidget);
    // Captured before any configuring, as the baseline for the identity check at the end.
    View untouched = widgets.getViewFor(cancelled);
    // "Both" is chosen before Cancel is pressed, so the result shows that the choice does not
    // count once the screen is cancelled.
    Activity done = configure(cancelled, R.id.config_both, R.id.config_cancel);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(done).getResultCode());
    // The ignore flag is keyed by widget id, so only the cancelled widget is marked.
    assertTrue(prefs.getBoolean("ignore_unconfigured_widget_" + cancelled, false));

    try (WebStandIns web = WebStandIns.start()) {
      // The data is there before the other two are configured, so each OK only draws.
      MiniWidgetModel model = app.getMiniWidgetModel();
      app.refreshDataModel();
      // Waits up to 60000 ms until no request is in flight and the model has ended READY or
      // FAILED; either end counts, since only a finished load is needed here.
      assertTrue(AndroidHost.runUntil(() -> !app.getMiniWidgetController().isRequestInFlight()
          && (model.getState() == LoadState.READY || model.getState() == LoadState.FAILED), 60000));
    }
    done = configure(weather, R.id.config_weather, R.id.config_ok);
    assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    // -1 is the default when the extra is missing, so a result intent without the configured id
    // fails the check.
    assertEquals(weather, shadowOf(done).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertTrue(done.isFinishing());
    configure(news, R.id.config_news, R.id.config_ok);

    // The widget configuration is stored as one string preference and parsed here; null is passed
    // when nothing was stored.
    WidgetPrefsParser stored =
        new WidgetPrefsParser(prefs.getString(app.getString(R.string.pref_key_widget_config), null));
    assertTrue(stored.showWeather(weather) && !stored.showNews(weather));
    assertTrue(stored.showNews(news) && !stored.showWeather(news));
    View weatherView = widgets.getViewFor(weather);
    assertEquals(View.VISIBLE, weatherView.findViewById(R.id.weather_extra).getVisibility());
    assertTrue(AndroidHost.text(weatherView).contains("Paris"));
    assertNull(weatherView.findViewById(R.id.news_flip));
    View newsView = widgets.getViewFor(news);
    assertNotNull(newsView.findViewById(R.id.news_flip));
    assertNull(newsView.findViewById(R.id.weather));
    assertTrue(AndroidHost.text(newsView).contains("City council approves new riverside park"));
    // assertSame rather than equality: the same View instance means no update reached this widget.
    assertSame(untouched, widgets.getViewFor(cancelled));
  }

  /** Opens the configuration for the widget, picks the choice and presses the button. */
  private static Activity configure(int widgetId, int choice, int button) {
    // The same action and id extra a launcher sends when a new widget needs configuring.
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // setup() takes the activity through create, start and resume, so its views exist before the
    // clicks.
    Activity activity =
        Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    activity.findViewById(choice).performClick();
    activity.findViewById(button).performClick();
    // Idling lets work posted by the clicks run, so the activity's finish and any redraw happen
    // before the caller checks.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }
}
