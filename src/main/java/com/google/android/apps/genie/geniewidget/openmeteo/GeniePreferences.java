/*
 * Reads the widget's user settings from shared preferences and lets callers capture them in a
 * PreferencesSnapshot, so later code can ask which settings changed since then. Boolean and
 * location settings are read through GenieApplication.getPrefs() with keys taken from string
 * resources, while the two topic strings go through the GenieContext passed in. A caller takes a
 * snapshot with newPreferencesSnapshot and later calls its change methods, each of which rereads
 * the live value and compares it with the captured one.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

/**
 * Wrapper for accessing Genie-related SharedPreferences including preferred news topics and some
 * other helpers for reading the preferences specific to Genie.
 *
 */
public class GeniePreferences {

  private final GenieContext genie;
  /**
   * Most recent snapshot: null until newPreferencesSnapshot is first called, and replaced by a new
   * object on each later call rather than refreshed.
   */
  private PreferencesSnapshot snapshot;

  public GeniePreferences(GenieContext genie) {
    this.genie = genie;
  }

  /**
   * Create a new PreferencesSnapshot
   */
  public PreferencesSnapshot newPreferencesSnapshot() {
    snapshot = new PreferencesSnapshot();
    return snapshot;
  }

  /**
   * Returns existing snapshot
   */
  public PreferencesSnapshot getPreferencesSnapshot() {
    // Returns null if no snapshot has been taken yet.
    return snapshot;
  }

  public boolean isPrefetchPagesEnabled() {
    return GenieApplication.getPrefs().getBoolean(
        GenieApplication.getContext().getString(R.string.pref_key_prefetch_pages), false);
  }

  public boolean isPrefetchImagesEnabled() {
    return GenieApplication.getPrefs().getBoolean(
        GenieApplication.getContext().getString(R.string.pref_key_prefetch_images), false);
  }

  /**
   * Returns true if use my location preference is checked.
   */
  public boolean useMyLocation() {
    // Defaults to true when the key was never stored, unlike the other boolean settings here,
    // which default to false.
    return GenieApplication.getPrefs().getBoolean(
        GenieApplication.getContext().getString(R.string.pref_key_use_my_location), true);
  }

  /**
   * Returns the value of prefer location preference.
   */
  public String getPreferLocation() {
    // Null when no location has been stored; the snapshot's comparison treats null as a real
    // value.
    return GenieApplication.getPrefs().getString(
        GenieApplication.getContext().getString(R.string.pref_key_prefer_location), null);
  }

  /**
   * @return Preferred standard news topics as a string encoded
   */
  public String getPreferredTopics() {
    return genie.getStringPreference(R.string.pref_key_news_topics, null);
  }

  /**
   * @return Preferred custom news topics as a string encoded
   */
  public String getCustomTopics() {
    return genie.getStringPreference(R.string.pref_key_custom_topics, null);
  }

  public boolean useCelsius() {
    return GenieApplication.getPrefs()
        .getBoolean(GenieApplication.getContext().getString(R.string.pref_key_use_celsius),
            false);
  }

  /**
   * Snapshot of the preferences at the time it was taken. Compared with the current preferences
   * to see if any preferences are changed.
   *
   */
  public class PreferencesSnapshot {

    private boolean weatherHasBeenUpdated = false;
    private String preferLocation;
    private String preferredTopics;
    private String preferredCustomTopics;
    private boolean prefetchPages, useMyLocation, useCelsius;

    /**
     * Each value is captured once, here, through the enclosing GeniePreferences getters, so an
     * instance can only be created with an enclosing GeniePreferences.
     */
    public PreferencesSnapshot() {

      // take a snapshot of the current preferences
      preferLocation = getPreferLocation();
      preferredTopics = getPreferredTopics();
      preferredCustomTopics = getCustomTopics();
      prefetchPages = isPrefetchPagesEnabled();
      useMyLocation = useMyLocation();
      useCelsius = useCelsius();
    }

    public boolean preferredTopicsChanged() {
      String currentPreferredTopics = getPreferredTopics();
      // Null-safe comparison that starts from true. A stored value is compared with equals; a
      // stored null counts as unchanged only when the current value is also null. Example: stored
      // null and current "a" gives true, and stored "a" and current null gives true because
      // "a".equals(null) is false.
      boolean changed = true;

      if (preferredTopics != null) {
        changed = !preferredTopics.equals(currentPreferredTopics);
      } else if (currentPreferredTopics == null) {
        changed = false;
      }

      return changed;
    }

    public boolean customTopicsChanged() {
      String currentCustomTopics = getCustomTopics();
      // Same null-safe rule as preferredTopicsChanged, applied to the custom topics string.
      boolean changed = true;

      if (preferredCustomTopics != null) {
        changed = !preferredCustomTopics.equals(currentCustomTopics);
      } else if (currentCustomTopics == null) {
        changed = false;
      }

      return changed;
    }

    public boolean preferLocationChanged() {
      String current = getPreferLocation();
      // Same rule in one expression: null against null is unchanged, and null against any string
      // is changed.
      return preferLocation == null ? current != null : !preferLocation.equals(current);
    }

    public boolean useMyLocationChanged() {
      // Exclusive-or is true exactly when the captured and live values differ, e.g. true ^ false
      // is true and true ^ true is false.
      return useMyLocation ^ useMyLocation();
    }

    /**
     * @return true if the user changed the units setting (between F and C)
     */
    public boolean useCelsiusChanged() {
      return useCelsius ^ useCelsius();
    }

    public boolean prefetchPagesChanged() {
      return prefetchPages ^ isPrefetchPagesEnabled();
    }

    /**
     * Marks whether the weather data has been updated.
     */
    public void setWeatherHasBeenUpdated(boolean weatherHasBeenUpdated) {
      // Only stored here; nothing in this class sets it, so it stays false until a caller marks
      // it.
      this.weatherHasBeenUpdated = weatherHasBeenUpdated;
    }

    public boolean weatherHasBeenUpdated() {
      return weatherHasBeenUpdated;
    }
  }

}
