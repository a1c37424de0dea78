/*
 * Snapshots the news edition and topic selection from preferences. NewsRefresh compares that
 * snapshot against later reads to detect changes. The edition falls back to "US:en" when
 * NewsTopics does not support the stored value. The selection joins the topics preference (default
 * "<default>") and the custom topics preference with "|".
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import android.content.SharedPreferences;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;

public final class NewsConfig {
  public static final String EDITION = "rss_edition";
  /**
   * Preference key under which NewsRefresh stores the last refresh message.
   */
  public static final String STATUS = "rss_https_status";

  public final String edition;
  public final String selection;

  public NewsConfig(String edition, String selection) {
    this.edition = NewsTopics.supportedEdition(edition) ? edition : "US:en";
    this.selection = selection;
  }

  /**
   * Reads preferences on every call, so two calls straddling a settings change return different
   * keys.
   */
  public static NewsConfig current() {
    SharedPreferences prefs = GenieApplication.getPrefs();
    String selection =
        prefs.getString(GenieApplication.getContext().getString(
            R.string.pref_key_news_topics), "<default>") + "|" +
        prefs.getString(GenieApplication.getContext().getString(
            R.string.pref_key_custom_topics), "");
    return new NewsConfig(prefs.getString(EDITION, NewsTopics.defaultEdition()),
        selection);
  }

  /** Identity of the selected content: edition and topic selection. */
  public String contentKey() { return edition + "|" + selection; }

  /** Same as {@link #contentKey()}. */
  public String signature() { return contentKey(); }
}
