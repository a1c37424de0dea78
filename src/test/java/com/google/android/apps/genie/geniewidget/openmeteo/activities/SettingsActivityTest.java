/*
 * Drives the settings screen as a user would: it taps rows, checks dialog items and types into
 * text preferences. It then runs a refresh and checks that the model used those values: chosen
 * topics and a search, a feed edition from the RSS sub-screen, and a preferred city that beats the
 * device location. click finds a preference's row by identity in the list adapter. type opens an
 * EditTextPreference dialog, sets its text and presses OK. refresh waits up to 60 s for READY or
 * FAILED.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel.LoadState;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsConfig;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What is set on the settings screen is what the next refresh uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private WebStandIns web;
  private GenieApplication app;
  private SettingsActivity screen;

  @Before
  public void setUp() throws Exception {
    web = WebStandIns.start();
    app = (GenieApplication) RuntimeEnvironment.getApplication();
    screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    web.close();
  }

  @Test
  public void topicsAndSearchesChosenOnTheScreenAreWhatTheNextRefreshFetches() {
    click(screen.getListView(), pref(R.string.pref_key_news_topics));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(dialog).clickOnItem(0); // Top Stories, checked while nothing is stored
    shadowOf(dialog).clickOnItem(1); // World
    shadowOf(dialog).clickOnItem(4); // Technology
    pressOk(dialog);
    type(screen.getListView(), pref(R.string.pref_key_custom_topics), "river");

    MiniWidgetModel model = refresh();
    List<String> tabs = new ArrayList<String>();
    for (NewsTopic topic : model.getCurrentNewsTopics()) {
      tabs.add(topic.topicName);
    }
    // Top Stories started checked, so clicking it turned it off; that leaves World, Technology and
    // the search.
    assertEquals("[World, Technology, river]", tabs.toString());
    List<NewsItem> found = model.getNewsStories("river");
    // More than one result must come back, and each must contain "river" in its title or snippet.
    assertTrue(found.size() > 1);
    for (NewsItem story : found) {
      assertTrue(story.getTitle(), (story.getTitle() + story.getSnippet()).contains("river"));
    }
  }

  @Test
  public void editionTypedOnTheRssScreenIsTheFeedsEditionAndAnUnsupportedOneIsRefused() {
    PreferenceScreen rss = (PreferenceScreen) screen.findPreference("rss_settings");
    // The RSS screen opens in its own dialog with a separate list, so its preferences are clicked
    // in that list.
    click(screen.getListView(), rss);
    ListView list = (ListView) rss.getDialog().findViewById(android.R.id.list);
    Preference edition = screen.findPreference(NewsConfig.EDITION);
    type(list, edition, "GB:en");
    // "GB:en" is accepted, then "gb:en" is refused with a toast, so the stored edition stays GB:en
    // and every feed link contains /GB/.
    type(list, edition, "gb:en");

    assertEquals("Unsupported edition. Examples: US:en, GB:en, AU:en, CA:fr, DE:de, FR:fr, JP:ja",
        ShadowToast.getTextOfLatestToast());
    assertEquals("GB:en", NewsConfig.current().edition);
    assertEquals("GB:en \u2014 refresh news after saving", edition.getSummary().toString());
    MiniWidgetModel model = refresh();
    assertFalse(model.getNewsStories().isEmpty());
    for (NewsItem story : model.getNewsStories()) {
      assertTrue(story.getLinkUrl(), story.getLinkUrl().contains("/GB/"));
    }
  }

  @Test
  public void preferredCityWithoutMyLocationIsTheWeathersCity() {
    // The device could give London, so only the unchecked box makes the city count.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    Location london = new Location(LocationManager.NETWORK_PROVIDER);
    london.setLatitude(51.5);
    london.setLongitude(-0.12);
    shadowOf(app.getSystemService(LocationManager.class))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);

    // One click on the checkbox leaves "use my location" unchecked, so the typed city counts.
    click(screen.getListView(), pref(R.string.pref_key_use_my_location));
    type(screen.getListView(), pref(R.string.pref_key_prefer_location), "Tokyo");

    assertEquals("Tokyo, Tokyo", refresh().getWeatherForecast().getLocation());
  }

  private Preference pref(int key) {
    return screen.findPreference(screen.getString(key));
  }

  /** Taps the preference's row in the list, as the user would. */
  private static void click(ListView list, Preference pref) {
    ListAdapter rows = list.getAdapter();
    for (int i = 0; i < rows.getCount(); i++) {
      // Matching is by identity; a preference that is not in this list gets no click, and no
      // dialog opens.
      if (rows.getItem(i) == pref) {
        list.performItemClick(null, i, rows.getItemId(i));
      }
    }
    // Idling lets the dialog show before the caller looks it up.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens a text preference's dialog, types the text and presses OK. */
  private static void type(ListView list, Preference pref, String text) {
    click(list, pref);
    ((EditTextPreference) pref).getEditText().setText(text);
    pressOk(ShadowAlertDialog.getLatestAlertDialog());
  }

  private static void pressOk(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs a refresh, as the news screen's Refresh does, to its end. */
  private MiniWidgetModel refresh() {
    final MiniWidgetModel model = app.getMiniWidgetModel();
    app.refreshDataModel();
    assertTrue(AndroidHost.runUntil(() -> !app.getMiniWidgetController().isRequestInFlight()
        && (model.getState() == LoadState.READY || model.getState() == LoadState.FAILED), 60000));
    return model;
  }
}
