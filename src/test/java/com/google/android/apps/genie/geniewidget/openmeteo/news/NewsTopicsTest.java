/*
 * Checks how NewsTopics.url builds a feed address from a topic, a custom flag and an edition
 * string, and which editions supportedEdition accepts. An edition of the form CC:lang becomes the
 * hl, gl and ceid query parameters, with the colon encoded as %3A. An unknown or malformed edition
 * is replaced by the US one. A section topic maps to a section path, and a custom topic maps to a
 * form-encoded search.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import org.junit.Test;

/** Google News feed URLs for topics and editions, and the edition check. */
public class NewsTopicsTest {
  private static final String BASE = "https://news.google.com/rss";
  private static final String US = "?hl=en-US&gl=US&ceid=US%3Aen";

  @Test
  public void urlsForTopStoriesSectionsAndSearches() throws Exception {
    // The top stories topic takes no path, so the edition query follows the base directly.
    assertEquals(BASE + US, NewsTopics.url(new NewsTopic("h", "Top Stories"), false, "US:en"));
    assertEquals(BASE + "/headlines/section/topic/SCIENCE?hl=de-DE&gl=DE&ceid=DE%3Ade",
        NewsTopics.url(new NewsTopic("snc"), false, "DE:de"));
    // A custom topic is searched for even when its text is a section key.
    assertEquals(BASE + "/search?hl=en-GB&gl=GB&ceid=GB%3Aen&q=b",
        NewsTopics.url(new NewsTopic("b"), true, "GB:en"));
    // The search text is form-encoded as UTF-8: & becomes %26, a space becomes +, ü becomes %C3%BC
    // and # becomes %23, so the text cannot add its own parameters.
    assertEquals(BASE + "/search?hl=zh-Hant&gl=TW&ceid=TW%3Azh-Hant&q=AT%26T+%C3%BCber+%231",
        NewsTopics.url(new NewsTopic("AT&T über #1"), true, "TW:zh-Hant"));
    StringBuilder longQuery = new StringBuilder();
    for (int i = 0; i < 250; i++) {
      longQuery.append('a');
    }
    // Of the 250 characters, only the first 200 reach the q parameter.
    assertEquals(BASE + "/search" + US + "&q=" + longQuery.substring(0, 200),
        NewsTopics.url(new NewsTopic(longQuery.toString()), true, "US:en"));
  }

  @Test
  public void unsupportedEditionsFallBackToUs() throws Exception {
    // Null, empty, unknown, lower-case and country-only editions all give the US address.
    for (String edition : new String[] {null, "", "XX:yy", "us:en", "GB"}) {
      assertEquals(edition, BASE + "/headlines/section/topic/WORLD" + US,
          NewsTopics.url(new NewsTopic("w"), false, edition));
    }
  }

  @Test
  public void supportedEditionMatchesWholeEntriesOnly() {
    assertTrue(NewsTopics.supportedEdition("US:en"));
    assertTrue(NewsTopics.supportedEdition("PT:pt-150"));
    assertTrue(NewsTopics.supportedEdition("IL:he"));
    for (String edition : new String[] {"US", "S:en", "US:e", "us:en"}) {
      assertFalse(edition, NewsTopics.supportedEdition(edition));
    }
  }
}
