/*
 * Serves a page with a stylesheet, a background image named in that stylesheet, and a photo.
 * ContentRetriever.retrieve then saves the page into a temporary folder, and the tests check the
 * files it leaves there. With resources on, the page and stylesheet point at numbered local copies
 * and url.txt records the source address. With resources off, only the page is fetched and its
 * links are made absolute. A save that cannot put a resource in place reports FAILED.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/** Saving a page for offline reading, with and without its stylesheet and images. */
@RunWith(RobolectricTestRunner.class)
public class ContentRetrieverTest {

  /**
   * Two different byte arrays, so each saved image can be told apart.
   */
  private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
  private static final byte[] BACKGROUND = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private LoopbackServer server;

  @Before
  public void serve() throws IOException {
    // Every test gets the same site; the stylesheet's ../bg.png resolves to /news/bg.png.
    server = LoopbackServer.start()
        .put("/news/story.html", "text/html", bytes("<html><head>"
            + "<link rel=\"stylesheet\" href=\"css/site.css\"></head>"
            + "<body><img src=\"/img/photo.png\"><p>Rain in Spain</p></body></html>"))
        .put("/news/css/site.css", "text/css", bytes("body { background: url(../bg.png) }"))
        .put("/news/bg.png", "image/png", BACKGROUND)
        .put("/img/photo.png", "image/png", PHOTO);
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void savesThePageWithItsResourcesLinkedToTheSavedCopies() throws IOException {
    File dir = folder.newFolder();
    String url = server.url("/news/story.html");

    ContentRetriever retriever = new ContentRetriever();
    assertEquals(ContentRetriever.RetrievalResult.SUCCEESSFUL,
        retriever.retrieve(url, dir.getPath(), true));

    File page = new File(dir, "index.htm");
    // After a successful retrieve, getCacheName gives the absolute path of the saved page.
    assertEquals(page.getAbsolutePath(), retriever.getCacheName());
    // The order of discovery sets the numbers: the stylesheet in the head is res1, the photo in
    // the body res2, and the background found inside the stylesheet res3.
    assertEquals(names("index.htm", "res1.css", "res2.png", "res3.png", "url.txt"), names(dir));
    assertEquals("<html><head><link rel=\"stylesheet\" href=\"res1.css\"></head>"
        + "<body><img src=\"res2.png\"><p>Rain in Spain</p></body></html>", text(page));
    assertEquals("body { background: url(\"res3.png\") }", text(new File(dir, "res1.css")));
    assertArrayEquals(PHOTO, Files.readAllBytes(new File(dir, "res2.png").toPath()));
    assertArrayEquals(BACKGROUND, Files.readAllBytes(new File(dir, "res3.png").toPath()));
    // url.txt holds exactly the address that was asked for, with no line break.
    assertEquals(url, text(new File(dir, "url.txt")));
  }

  @Test
  public void withoutResourcesSavesOnlyThePageLinkedToTheWeb() throws IOException {
    File dir = folder.newFolder();
    String url = server.url("/news/story.html");

    assertEquals(ContentRetriever.RetrievalResult.SUCCEESSFUL,
        new ContentRetriever().retrieve(url, dir.getPath(), false));

    assertEquals(names("index.htm", "url.txt"), names(dir));
    // Relative and root-relative links become absolute against the page's address.
    assertEquals("<html><head><link rel=\"stylesheet\" href=\""
        + server.url("/news/css/site.css") + "\"></head><body><img src=\""
        + server.url("/img/photo.png") + "\"><p>Rain in Spain</p></body></html>",
        text(new File(dir, "index.htm")));
    // The server saw only the page request, so no resource was downloaded.
    assertEquals(Collections.singletonList("GET /news/story.html"), server.requests);
  }

  @Test
  public void aResourceThatCannotBeMovedIntoPlaceFailsTheSave() throws IOException {
    File dir = folder.newFolder();
    // A folder already holds the photo's name, so the photo cannot be moved there.
    assertTrue(new File(dir, "res2.png").mkdir());

    // One resource that cannot be moved fails the whole retrieve, not just that file.
    assertEquals(ContentRetriever.RetrievalResult.FAILED,
        new ContentRetriever().retrieve(server.url("/news/story.html"), dir.getPath(), true));
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String text(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static TreeSet<String> names(String... names) {
    return new TreeSet<String>(Arrays.asList(names));
  }

  private static TreeSet<String> names(File dir) {
    // dir.list returns names in no fixed order, so a TreeSet makes the comparison independent of
    // order.
    return names(dir.list());
  }
}
