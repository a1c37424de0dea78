/*
 * Uses the application's PrefetchHelper to save story pages from a LoopbackServer under
 * news-content-cache in the app's cache folder, one subfolder per story key. prefetch returns true
 * only when it saves a page on that call, and getCacheLocation gives the saved index.htm or null.
 * A failed attempt leaves a precache.idx marked FAILED, which a later prefetch retries. cleanup
 * deletes the folders of keys that are not among the given stories.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.LoopbackServer;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.services.NewsEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Saving the pages of the stories for offline reading, as the refresh service does. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchHelperTest {

  private static final byte[] PAGE = "<p>Story</p>".getBytes(StandardCharsets.ISO_8859_1);

  private LoopbackServer server;
  private PrefetchHelper helper;
  private File root;

  @Before
  public void setUp() throws IOException {
    server = LoopbackServer.start().put("/a.html", "text/html", PAGE);
    // Robolectric creates the application class named in the manifest, which is what makes this
    // cast hold.
    GenieApplication app = (GenieApplication) RuntimeEnvironment.getApplication();
    helper = app.getPrefetchHelper();
    // The folder where the helper's files are expected; the tests only read from it.
    root = new File(app.getCacheDir(), "news-content-cache");
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void onlyASavedPageIsGivenAndAFailedOneIsFetchedAgain() throws IOException {
    assertTrue(helper.prefetch(server.url("/a.html"), "a", false));
    String saved = helper.getCacheLocation("a");
    assertEquals(new File(root, "a/index.htm").getAbsolutePath(), saved);
    assertEquals("<p>Story</p>", new String(Files.readAllBytes(new File(saved).toPath()),
        StandardCharsets.ISO_8859_1));
    // A saved story is not fetched again.
    assertFalse(helper.prefetch(server.url("/a.html"), "a", false));
    // One request in all, so the second call never reached the server.
    assertEquals(1, server.requests.size());

    // A page that can't be had leaves a FAILED index, which gives no page.
    assertFalse(helper.prefetch(server.url("/b.html"), "b", false));
    // The index file's bytes deserialize into a NewsEntry whose status records the failure.
    assertEquals(NewsEntry.NewsEntryStatus.FAILED, NewsEntry.deserialize(
        Files.readAllBytes(new File(root, "b/precache.idx").toPath())).getStatus());
    assertNull(helper.getCacheLocation("b"));
    // The next refresh tries it again.
    server.put("/b.html", "text/html", PAGE);
    // Once the page exists, the earlier FAILED entry does not prevent the save, and true is
    // returned.
    assertTrue(helper.prefetch(server.url("/b.html"), "b", false));
    assertNotNull(helper.getCacheLocation("b"));
  }

  @Test
  public void cleanupRemovesThePagesOfStoriesThatAreGone() throws IOException {
    helper.prefetch(server.url("/a.html"), "kept", false);
    helper.prefetch(server.url("/a.html"), "gone", false);
    ArrayList<NewsItem> stories = new ArrayList<NewsItem>();
    // Only the key kept appears among the current stories.
    stories.add(new NewsItem("h", "Top", "Title", server.url("/a.html"), null, "Source", 0,
        "kept", ""));

    // cleanup reports 1 here, with one story gone.
    assertEquals(1, helper.cleanup(stories));

    assertFalse(new File(root, "gone").exists());
    assertNotNull(helper.getCacheLocation("kept"));
    // cleanup also leaves a .nomedia file in the root folder.
    assertTrue(new File(root, ".nomedia").exists());
  }
}
