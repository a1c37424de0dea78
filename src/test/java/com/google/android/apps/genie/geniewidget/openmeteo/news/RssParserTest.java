/*
 * Feeds RssParser.parse UTF-8 bytes of hand-built feeds, with NOW as the time to fall back on. It
 * checks that a DTD or an HTML page is refused with an IOException naming the reason. Only items
 * with a title and an http(s) link that has a host and no user info are kept, repeated guids are
 * skipped, and at most twenty items come back. A trailing " - source" is cut from a title.
 * parseDate and plain are also called directly to check date fallback and text clean-up.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** What the RSS parser refuses, which items it keeps, and its date and text clean-up. */
public class RssParserTest {
  private static final long NOW = 1700000000000L; // Tue, 14 Nov 2023 22:13:20 GMT

  private static List<FeedItem> parse(String xml) throws Exception {
    return RssParser.parse(xml.getBytes(StandardCharsets.UTF_8), NOW);
  }

  private static List<FeedItem> channel(String items) throws Exception {
    return parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
        + items + "</channel></rss>");
  }

  private static String item(String title, String link, String more) {
    return "<item><title>" + title + "</title><link>" + link + "</link>" + more + "</item>";
  }

  /**
   * Passes only when parse throws an IOException whose message contains reason; any other
   * exception escapes and fails the test.
   */
  private static void assertRejected(String xml, String reason) throws Exception {
    try {
      parse(xml);
      fail("accepted " + xml);
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
    }
  }

  @Test
  public void rejectsDoctypesAndPagesThatAreNotRss() throws Exception {
    assertRejected("<?xml version=\"1.0\"?><!DOCTYPE rss [<!ENTITY x \"y\">]>"
        + "<rss><channel></channel></rss>", "DTD");
    // An rss element nested inside html is still refused.
    assertRejected("<html><body><rss><channel></channel></rss></body></html>", "not a web page");
  }

  @Test
  public void keepsTitledItemsWithSafeLinksAndTrimsTheSource() throws Exception {
    List<FeedItem> items = channel(
        item("Rain due - BBC News", "https://bbc.example/rain", "<source url=\"https://bbc.example\">"
            + "BBC News</source><pubDate>Tue, 14 Nov 2023 20:00:00 GMT</pubDate>")
        + item("", "https://news.example/untitled", "")
        + "<item><title>No link</title></item>"
        + item("Script", "javascript://news.example/%0aalert(1)", "")
        + item("Password", "https://user:pw@news.example/a", "")
        + item("No host", "http:///a", "")
        + item("Tom &amp;amp; Jerry - news.example", "http://news.example/b", ""));
    // Of the seven items, only the first and last survive: the empty title, missing link,
    // javascript scheme, user info and empty host each drop one.
    assertEquals(2, items.size());
    assertEquals("Rain due", items.get(0).title);
    assertEquals("BBC News", items.get(0).source);
    // 20:00:00 GMT is 2 h 13 min 20 s, or 8,000,000 ms, before NOW, which gives 1700000000000 −
    // 8000000.
    assertEquals(1699992000000L, items.get(0).timestamp);
    // The XML parse turns &amp;amp; into &amp;, and the text clean-up decodes that once more into
    // a bare &.
    assertEquals("Tom & Jerry", items.get(1).title);
    assertEquals("news.example", items.get(1).source);
    // This item has no pubDate, so its timestamp falls back to NOW.
    assertEquals(NOW, items.get(1).timestamp);
  }

  @Test
  public void dropsRepeatedGuidsAndKeepsTwentyItems() throws Exception {
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < 25; i++) {
      // Item 1 repeats item 0's guid and is skipped, so 24 distinct items remain and the twentieth
      // one kept is t20.
      String guid = i == 1 ? "g0" : "g" + i;
      items.append(item("t" + i, "https://news.example/" + i, "<guid>" + guid + "</guid>"));
    }
    List<FeedItem> parsed = channel(items.toString());
    assertEquals(20, parsed.size());
    assertEquals("t0", parsed.get(0).title);
    assertEquals("t2", parsed.get(1).title);
    assertEquals("t20", parsed.get(19).title);
  }

  @Test
  public void parseDateFallsBackOnBadOrFarFutureDates() {
    assertEquals(NOW, RssParser.parseDate("Tue, 14 Nov 2023 22:13:20 +0000", NOW));
    // 23:13:20 at +0100 is the same instant as NOW, so the offset is honoured. The fallback passed
    // is NOW - 1, so getting NOW back proves the date was parsed.
    assertEquals(NOW, RssParser.parseDate("14 Nov 2023 23:13:20 +0100", NOW - 1));
    assertEquals(5L, RssParser.parseDate("yesterday", 5L));
    assertEquals(5L, RssParser.parseDate(null, 5L));
    long twoDaysBefore = NOW - 2L * 24 * 60 * 60 * 1000;
    // A date two days past the given time is treated as too far ahead and gives the fallback,
    // while one 1 ms ahead, as above, was accepted.
    assertEquals(twoDaysBefore, RssParser.parseDate("Tue, 14 Nov 2023 22:13:20 +0000", twoDaysBefore));
  }

  @Test
  public void plainStripsMarkupAndDecodesEntitiesOnce() {
    assertEquals("Hi there", RssParser.plain(
        "<p>Hi<script type=\"x\">var a = '<b>';</script> <style>p{}</style><b>there</b></p>", 100));
    // Only one level of entities is decoded: &amp;amp; becomes &amp; and &amp;lt; becomes &lt;, so
    // encoded markup stays as text.
    assertEquals("Tom &amp; Jerry &lt;3 \"x\" it's", RssParser.plain(
        "Tom &amp;amp; Jerry &amp;lt;3 &quot;x&quot; it&#39;s", 100));
    // Markup that appears only after decoding is removed too, leaving just the plain word.
    assertEquals("Safe", RssParser.plain("&lt;img src=x onerror=y&gt;Safe", 100));
    assertEquals("a b", RssParser.plain("a\n\t&nbsp; b ", 100));
    // The second argument caps the length of the result.
    assertEquals("abc", RssParser.plain("abcdef", 3));
  }
}
