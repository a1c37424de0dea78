/*
 * Builds an "RSS news" sub-screen inside an existing PreferenceActivity with an edition editor, a
 * refresh-status row and an about row, then greys out the older prefetch preference if the
 * activity has one. The edition and status text are read from the app-wide shared preferences
 * under NewsConfig keys. A new edition is accepted only if NewsTopics.supportedEdition allows it.
 * attach adds the sub-screen to activity.getPreferenceScreen(), so the activity must already have
 * a root screen.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;

/** Adds News-owned preferences. Legacy full-page prefetch is disabled. */
public final class NewsSettings {
  private NewsSettings() {}

  public static void attach(final PreferenceActivity activity) {
    PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
    screen.setTitle("RSS news");
    screen.setSummary("Google News feeds, edition and update status");
    screen.setKey("rss_settings");
    activity.getPreferenceScreen().addPreference(screen);

    final EditTextPreference edition = new EditTextPreference(activity);
    edition.setKey(NewsConfig.EDITION);
    edition.setTitle("News edition");
    edition.setDialogTitle("Edition: country:language (e.g. US:en, GB:en, DE:de)");
    // The default applies only when nothing is stored yet; the summary below reads the stored
    // value with the same default, so the summary matches what the dialog will show.
    edition.setDefaultValue(NewsTopics.defaultEdition());
    edition.setSummary(GenieApplication.getPrefs()
        .getString(NewsConfig.EDITION, NewsTopics.defaultEdition()));
    edition.getEditText().setSingleLine(true);
    edition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference p, Object v) {
        String value = String.valueOf(v);
        // Returning false rejects the change and keeps the stored value. The check is
        // case-sensitive, so "us:en" is refused while "US:en" is accepted.
        if (!NewsTopics.supportedEdition(value)) {
          Toast.makeText(activity,
              "Unsupported edition. Examples: US:en, GB:en, AU:en, CA:fr, DE:de, FR:fr, JP:ja",
              Toast.LENGTH_LONG).show();
          return false;
        }
        // Android calls this listener before it stores the new value, so the summary is set here
        // and not read back from the preferences.
        p.setSummary(value + " \u2014 refresh news after saving");
        return true;
      }
    });
    screen.addPreference(edition);

    final Preference status = new Preference(activity);
    status.setTitle("Last news update (tap to reload status)");
    status.setSummary(GenieApplication.getPrefs().getString(NewsConfig.STATUS,
        "Not refreshed yet. Return to News & Weather and select Refresh."));
    status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference p) {
        // The summary set when the screen was built is a snapshot, so a tap reads the status again
        // to show any refresh made since then.
        status.setSummary(GenieApplication.getPrefs()
            .getString(NewsConfig.STATUS, "Not refreshed yet."));
        return true;
      }
    });
    screen.addPreference(status);

    Preference about = new Preference(activity);
    about.setTitle("About RSS news");
    about.setSummary("Feeds cache for 15 minutes; saved headlines are retained up to 24 hours if"
        + " offline. Manual Refresh bypasses cache/backoff. Up to 12 sections/searches, 20"
        + " headlines each. Story taps show a saved RSS summary with an Open original button."
        + " Full-page prefetch and thumbnails are not used. Feeds use HTTPS with normal Android"
        + " networking.");
    screen.addPreference(about);

    // Disable the legacy full-page prefetch setting.
    Preference legacy = activity.findPreference(activity.getString(R.string.pref_key_prefetch_pages));
    // findPreference returns null when the activity's screen has no preference with that key, so
    // the check avoids a crash.
    if (legacy != null) {
      legacy.setEnabled(false);
      legacy.setSummary("RSS summaries are cached automatically; legacy full-page prefetch is disabled.");
    }
  }
}
