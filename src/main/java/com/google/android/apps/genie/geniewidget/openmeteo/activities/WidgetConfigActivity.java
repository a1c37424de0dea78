/*
 * Configures one newly placed widget, whose id comes from the launching intent. OK stores the
 * radio choice in the controller's live config and in the preferences, then asks for a redraw.
 * Cancel and Back both mark the id as ignored. The result starts as cancelled and turns to OK only
 * inside configure.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.WidgetPrefsParser;

/**
 * Asks whether a newly placed widget shows news, weather or both.
 */
public class WidgetConfigActivity extends Activity {

  private int appWidgetId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.widget_config);
    appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    // Set first, so any exit that does not pass through configure reports cancelled to the widget
    // host.
    setResult(RESULT_CANCELED);
    findViewById(R.id.config_ok).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        configure();
      }
    });
    findViewById(R.id.config_cancel).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        cancel();
      }
    });
  }

  /** Stores the choice in the controller's live widget config and in the preferences. */
  private void configure() {
    int choice = ((RadioGroup) findViewById(R.id.config_choice)).getCheckedRadioButtonId();
    GenieApplication app = (GenieApplication) getApplication();
    WidgetPrefsParser config = app.getMiniWidgetController().getWidgetConfig();
    // Picking weather clears the first flag and picking news clears the second; the both option,
    // or no pick at all (id -1), leaves both true.
    config.setPrefs(appWidgetId, choice != R.id.config_weather, choice != R.id.config_news);
    // commit() writes before it returns, and removing the ignore key undoes an earlier Cancel for
    // this id.
    GenieApplication.getPrefs().edit()
        .putString(getString(R.string.pref_key_widget_config), config.serialize())
        .remove("ignore_unconfigured_widget_" + appWidgetId).commit();
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    app.getMiniWidgetManager().requestRedraw();
    finish();
  }

  /** A widget left unconfigured is not drawn. */
  private void cancel() {
    GenieApplication.getPrefs().edit()
        .putBoolean("ignore_unconfigured_widget_" + appWidgetId, true).commit();
    finish();
  }

  @Override
  public void onBackPressed() {
    cancel();
  }
}
