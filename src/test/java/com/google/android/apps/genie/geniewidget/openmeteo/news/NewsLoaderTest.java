/*
 * Tests NewsLoader and FeedCache in a temporary folder, using a fake Fetcher that records each URL
 * and either returns a one-item feed titled "net" or throws the set failure. Entries are written
 * with FeedCache.write at chosen ages relative to a fixed now, so each test controls freshness
 * exactly. Fresh entries are served without fetching unless forced; failing fetches fall back to
 * saved items and pause the URL for five minutes; and topics are deduplicated, capped at 12 and
 * default to top stories when the include list is null. load takes the include topics, the custom
 * topics, the config, a force flag and the current time.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cache decisions, failure fallback and pausing, and topic selection of the RSS loader. */
public class NewsLoaderTest {
  /**
   * The edition "US:en" gives hl=en-US, gl=US and ceid=US%3Aen in the default feed URL checked
   * below.
   */
  private static final NewsConfig US = new NewsConfig("US:en", "");
  /**
   * An empty include list, which, unlike null, does not fall back to top stories.
   */
  private static final List<NewsTopic> NONE = new ArrayList<NewsTopic>();

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** URLs asked of the fetcher, in order. */
  private final List<String> fetched = new ArrayList<String>();
  /** When set, the fetcher throws it instead of answering. */
  private Exception failure;

  private NewsLoader loader() {
    return new NewsLoader(dir.getRoot(), new NewsLoader.Fetcher() {
      public byte[] fetch(String url, NewsConfig config, long deadline) throws Exception {
        fetched.add(url);
        if (failure != null) {
          throw failure;
        }
        // Every successful fetch returns the same feed, so an item titled "net" came from the
        // network rather than the cache.
        return rss("net");
      }
    });
  }

  private static byte[] rss(String title) {
    // A minimal RSS feed with one item whose title and link are both built from title.
    return ("<rss><channel><item><title>" + title + "</title><link>https://news.example/"
        + title + "</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
  }

  private static List<NewsTopic> search(String query) {
    return Arrays.asList(new NewsTopic(query));
  }

  private static String searchUrl(String query) throws Exception {
    // The URL the loader is expected to request for a search topic, which is also the key the
    // cache entries are written under.
    return NewsTopics.url(new NewsTopic(query), true, "US:en");
  }

  @Test
  public void freshCacheIsServedUnlessForced() throws Exception {
    long now = System.currentTimeMillis();
    // Written one minute before now, inside the freshness window.
    new FeedCache(dir.getRoot()).write(searchUrl("fresh"), rss("saved"), now - 60000L);
    NewsLoader.Result result = loader().load(NONE, search("fresh"), US, false, now);
    assertTrue(fetched.isEmpty());
    // Cached and not stale: the answer was served from a fresh entry.
    assertTrue(result.success && result.cached && !result.stale);
    assertEquals("saved", result.items.get(0).getTitle());

    // Forcing fetches even though the entry is fresh.
    result = loader().load(NONE, search("fresh"), US, true, now);
    assertEquals(Arrays.asList(searchUrl("fresh")), fetched);
    assertFalse(result.cached);
    assertEquals("net", result.items.get(0).getTitle());
  }

  @Test
  public void failureFallsBackToSavedItemsAndPausesTheUrl() throws Exception {
    long now = System.currentTimeMillis();
    long minute = 60000L;
    // Written one minute past FRESH_MS, so it is no longer fresh but can still be read as a
    // fallback.
    new FeedCache(dir.getRoot()).write(searchUrl("saved feed"), rss("saved"),
        now - FeedCache.FRESH_MS - minute);
    List<NewsTopic> topics = Arrays.asList(new NewsTopic("saved feed"), new NewsTopic("new feed"));
    failure = new IOException("offline");
    NewsLoader.Result result = loader().load(NONE, topics, US, false, now);
    // Both topics are tried, even though the first has a saved copy.
    assertEquals(2, fetched.size());
    assertTrue(result.success && result.stale);
    // failures counts both failed URLs, while success stays true because saved items were
    // available.
    assertEquals(2, result.failures);
    assertEquals(1, result.items.size());
    assertEquals("saved", result.items.get(0).getTitle());
    // detail holds the exception's simple class name and its message.
    assertEquals("IOException: offline", result.detail);

    // Within five minutes neither URL is tried again; the saved items still stand in.
    result = loader().load(NONE, topics, US, false, now + 5 * minute - 1);
    // Still two fetches: one millisecond before five minutes the pause holds, and failures still
    // reports both URLs.
    assertEquals(2, fetched.size());
    assertTrue(result.stale);
    assertEquals(2, result.failures);
    assertEquals("saved", result.items.get(0).getTitle());

    // After five minutes, or when forced, the feed is fetched again.
    loader().load(NONE, search("saved feed"), US, false, now + 5 * minute);
    assertEquals(3, fetched.size());
    failure = null;
    // Forced, with the failure cleared, the fetch succeeds and the result is no longer stale.
    result = loader().load(NONE, search("saved feed"), US, true, now + 5 * minute + 1);
    assertEquals(4, fetched.size());
    assertFalse(result.stale);
    assertEquals("net", result.items.get(0).getTitle());
  }

  @Test
  public void topicsAreDeduplicatedCappedAndDefaultToTopStories() throws Exception {
    // A duplicate h, a null and a blank topic; w also appears in the custom list. Trace: h, w, q0
    // to q9 fill the 12 slots, so null, blank and duplicates are skipped, and q10 and q11 are
    // dropped.
    List<NewsTopic> include = Arrays.asList(new NewsTopic("h"), new NewsTopic("w"),
        new NewsTopic("h"), null, new NewsTopic(" "));
    List<NewsTopic> custom = new ArrayList<NewsTopic>();
    custom.add(new NewsTopic("w"));
    for (int i = 0; i < 12; i++) {
      custom.add(new NewsTopic("q" + i));
    }
    NewsLoader.Result result = loader().load(include, custom, US, true, System.currentTimeMillis());
    assertEquals(12, new HashSet<String>(fetched).size());
    assertEquals(12, fetched.size());
    assertEquals(searchUrl("q9"), fetched.get(11));
    // Items are numbered from 0 in fetch order, and each fake feed holds one item, so the twelfth
    // item has index 11.
    assertEquals(11, result.items.get(11).getIndex());

    fetched.clear();
    // With a null include list, only the default top stories feed is fetched.
    result = loader().load(null, null, US, true, System.currentTimeMillis());
    assertEquals(Arrays.asList("https://news.google.com/rss?hl=en-US&gl=US&ceid=US%3Aen"), fetched);
    assertEquals("Top Stories", result.items.get(0).getCategoryTitle());

    fetched.clear();
    // An empty include list with null custom topics fetches nothing and still succeeds with no
    // items.
    result = loader().load(NONE, null, US, true, System.currentTimeMillis());
    assertTrue(result.success && result.items.isEmpty() && fetched.isEmpty());
  }

  @Test
  public void cacheRejectsFutureAndExpiredEntries() throws Exception {
    FeedCache cache = new FeedCache(dir.getRoot());
    long now = System.currentTimeMillis();
    cache.write("https://news.google.com/rss", rss("x"), now);
    // Reading at a time before the write returns null, so entries from the future are rejected.
    assertNull(cache.read("https://news.google.com/rss", now - 1));
    // An entry exactly STALE_MS old can still be read; one millisecond more and it has expired.
    assertNotNull(cache.read("https://news.google.com/rss", now + FeedCache.STALE_MS));
    assertNull(cache.read("https://news.google.com/rss", now + FeedCache.STALE_MS + 1));
  }
}
