/*
 * Checks what the two content providers hand out once the app has done its work. It reads the
 * weather rows after a full refresh for a named place, and a news thumbnail after the controller
 * has fetched it from a loopback server. Both are read through the ContentResolver, as another app
 * would read them.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.providers.NewsImageProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.providers.WeatherProvider;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 6: what the content providers serve after the controller's work. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

  private final GenieApplication app = (GenieApplication) RuntimeEnvironment.getApplication();

  @Test
  public void weatherProviderHoldsTheRefreshedForecast() throws Exception {
    // Location is switched off and a place is named, so the refresh uses London rather than the
    // device location.
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
        .putString(app.getString(R.string.pref_key_prefer_location), "London").commit();
    MiniWidgetController controller = app.getMiniWidgetController();
    try (WebStandIns web = WebStandIns.start()) {
      AndroidHost.placeWidget();
      // Waits up to 60 seconds for no request to be in flight and for the model to report READY,
      // before the provider is read.
      assertTrue(AndroidHost.runUntil(() -> !controller.isRequestInFlight()
          && app.getMiniWidgetModel().getState() == MiniWidgetModel.LoadState.READY, 60000));
    }
    // The authority must resolve to an exported provider, or other apps could not query it.
    assertTrue(app.getPackageManager().resolveContentProvider(
        WeatherProvider.CONTENT_URI.getAuthority(), 0).exported);

    WeatherForecastItem weather = app.getMiniWidgetModel().getWeatherForecast();
    List<WeatherForecastItem.WeatherCondition> conditions =
        new ArrayList<WeatherForecastItem.WeatherCondition>(weather.getForecasts());
    // Sorting by _id returns the rows in the order they were written.
    Cursor rows = app.getContentResolver().query(WeatherProvider.CONTENT_URI, null, null, null,
        "_id");
    // One row for the current condition comes first, then one per forecast day; five days, for
    // example, give six rows.
    assertEquals(1 + conditions.size(), rows.getCount());
    rows.moveToFirst();
    assertEquals("London, England", rows.getString(rows.getColumnIndexOrThrow("location")));
    // The row holds both the name typed in the preference and the name the refresh resolved.
    assertEquals("London", rows.getString(rows.getColumnIndexOrThrow("fakeLocation")));
    assertEquals(weather.getCurrentCondition(System.currentTimeMillis()).getTemperature(),
        rows.getInt(rows.getColumnIndexOrThrow("temperature")));
    // Each later row must match the forecast day at the same position in start time, high and
    // description.
    for (WeatherForecastItem.WeatherCondition day : conditions) {
      rows.moveToNext();
      assertEquals(day.getTimestamp(), rows.getLong(rows.getColumnIndexOrThrow("begins")));
      assertEquals(day.getHighTemp(), rows.getInt(rows.getColumnIndexOrThrow("highTemperature")));
      assertEquals(day.getDescription(), rows.getString(rows.getColumnIndexOrThrow("description")));
    }
    rows.close();
  }

  @Test
  public void newsImageProviderServesTheCachedImage() throws Exception {
    // As in the app's own process on Android, the provider's context is the application.
    String authority = "com.google.android.apps.genie.geniewidget.openmeteo.newsimage";
    ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
    NewsImageProvider provider = new NewsImageProvider();
    // attachInfo gives the provider the application as its context, together with the resolved
    // info, before the provider is registered with the shadow resolver.
    provider.attachInfo(app, info);
    ShadowContentResolver.registerProviderInternal(authority, provider);

    byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    try (LoopbackServer server = LoopbackServer.start()) {
      server.put("/thumb.png", "image/png", image);
      NewsItem story = new NewsItem("h", "Top Stories", "Title", "http://example.org/s",
          server.url("/thumb.png"), "Source", 0, "story-1", "");
      CountDownLatch latch = new CountDownLatch(1);
      // runUntil below waits up to 30 seconds for this latch to reach zero.
      app.getMiniWidgetController().fetchNewsImage(story, latch);
      // The fetched image is handed over on the UI thread.
      assertTrue(AndroidHost.runUntil(() -> latch.getCount() == 0, 30000));

      // The thumbnail Uri points at the image provider's authority, not at the server, so the
      // bytes below come through the provider.
      Uri uri = story.getThumbnailUri();
      assertEquals(authority, uri.getAuthority());
      ContentResolver resolver = app.getContentResolver();
      try (InputStream in = resolver.openInputStream(uri)) {
        // The bytes read back must match the served bytes one for one.
        assertArrayEquals(image, in.readAllBytes());
      }
    }
  }
}
