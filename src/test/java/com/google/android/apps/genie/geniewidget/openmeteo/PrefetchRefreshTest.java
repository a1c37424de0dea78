/*
 * Checks that a refresh saves story pages only when the prefetch preference is on. Each test puts
 * stories straight into the widget model, with links to pages on a loopback server. It then runs
 * one refresh through the service, waits for the app to settle, and asks the prefetch helper which
 * guids have a saved copy.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.PrefetchHelper;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 7: the refresh saves the stories' pages when the prefetch preference is on. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchRefreshTest {

  private final GenieApplication app = (GenieApplication) RuntimeEnvironment.getApplication();

  /** Gives the model just these stories, each linking to its page on the server. */
  private void showStories(LoopbackServer server, String... guids) {
    List<DashboardItem> stories = new ArrayList<DashboardItem>();
    for (String guid : guids) {
      // Each guid gets its own page at /guid, so the link in the story always matches a served
      // path.
      server.put("/" + guid, "text/html",
          ("<html><body><p>Story " + guid + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
      stories.add(new NewsItem("h", "Top Stories", "Story " + guid, server.url("/" + guid), null,
          "Source", System.currentTimeMillis(), guid, ""));
    }
    app.getMiniWidgetModel().setData(true, false, stories, System.currentTimeMillis());
  }

  /** A weather-only refresh, as GenieRefreshReceiver starts it: it keeps the model's news. */
  private void refresh() {
    GenieRefreshService.startService(app, false, true, true, false, false);
    // Fails the test if the work has not settled within 60 seconds, rather than checking a
    // half-done cache.
    assertTrue(AndroidHost.settle(60000));
  }

  @Test
  public void savesEachStoryAndDropsThoseThatAreGone() throws Exception {
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_prefetch_pages), true).commit();
    PrefetchHelper pages = app.getPrefetchHelper();
    try (LoopbackServer server = LoopbackServer.start()) {
      showStories(server, "a", "b");
      refresh();
      assertNotNull(pages.getCacheLocation("a"));
      assertNotNull(pages.getCacheLocation("b"));

      // The second refresh sees only story a, so the saved copy of b must be gone afterwards.
      showStories(server, "a");
      refresh();
      assertNotNull(pages.getCacheLocation("a"));
      assertNull(pages.getCacheLocation("b"));
    }
  }

  @Test
  public void fetchesNothingByDefault() throws Exception {
    try (LoopbackServer server = LoopbackServer.start()) {
      showStories(server, "a");
      refresh();
      // No request at all reached the server, so the page was never fetched; the preference is
      // never set in this test.
      assertEquals(0, server.requests.size());
      assertNull(app.getPrefetchHelper().getCacheLocation("a"));
    }
  }
}
