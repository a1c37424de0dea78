/*
 * Builds the settings screen from the preferences XML, sends clicks on the news-topics entry to a
 * multi-choice dialog, and lets NewsSettings add its own part. The dialog reads the current choice
 * from the application and keeps its ticks in a local array while it is open. It writes the ticked
 * topic keys to the shared preferences only when OK is pressed.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsSettings;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsTopics;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: location, units, refresh interval, news topics, prefetching, and the RSS
 * news screen that NewsSettings adds.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    // The listener returns true, so the click counts as handled and no default action follows.
    // findPreference returns null for a key missing from R.xml.preferences, and the call would
    // then throw a NullPointerException.
    findPreference(getString(R.string.pref_key_news_topics)).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override public boolean onPreferenceClick(Preference preference) {
            chooseNewsTopics();
            return true;
          }
        });
    NewsSettings.attach(this);
  }

  /**
   * Offers the catalog's topics; the chosen keys are stored as one string, e.g. "h,t,s". With
   * nothing stored yet, Top Stories is checked.
   */
  private void chooseNewsTopics() {
    GenieApplication app = (GenieApplication) getApplication();
    // A copy of the catalog, so the indices used to build the names match the ones read back in
    // the OK handler.
    final List<NewsTopic> catalog = new ArrayList<NewsTopic>(NewsTopics.catalog());
    List<NewsTopic> chosen = app.getNewsTopicPreference();
    final boolean[] checked = new boolean[catalog.size()];
    String[] names = new String[catalog.size()];
    for (int i = 0; i < catalog.size(); i++) {
      names[i] = catalog.get(i).topicName;
      // chosen is null when nothing is stored; then only index 0 starts ticked, so a catalog of
      // three gives [true, false, false].
      checked[i] = chosen == null ? i == 0 : chosen.contains(catalog.get(i));
    }
    new AlertDialog.Builder(this).setTitle(R.string.pref_title_news_topics)
        .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
          @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // This is the same array the dialog was built with, so ticks last while it is open,
            // and Cancel simply drops them.
            checked[which] = isChecked;
          }
        })
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            StringBuilder keys = new StringBuilder();
            for (int i = 0; i < checked.length; i++) {
              if (checked[i]) {
                // A comma goes only between keys: ticks on entries 0 and 2 with keys h and t give
                // "h,t", and nothing ticked stores an empty string.
                keys.append(keys.length() == 0 ? "" : ",").append(catalog.get(i).topicKey);
              }
            }
            // apply() writes in the background, so the dialog closes without waiting on the disk.
            GenieApplication.getPrefs().edit()
                .putString(getString(R.string.pref_key_news_topics), keys.toString()).apply();
          }
        })
        .setNegativeButton(android.R.string.cancel, null).show();
  }
}
