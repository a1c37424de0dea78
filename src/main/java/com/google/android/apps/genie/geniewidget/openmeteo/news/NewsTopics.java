/*
 * Maps nine fixed section keys to display names and Google News section ids through three parallel
 * arrays. It also builds Google News RSS URLs for a topic and edition. An edition is a
 * "COUNTRY:language" string that must appear in a fixed list; otherwise "US:en" is used, both for
 * the default edition and when building a URL. Topics flagged as custom, or whose key is not a
 * known section, become search queries.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Locale;

/** Curated national editions and Google News RSS URL construction. */
public final class NewsTopics {
  /**
   * KEYS, NAMES and SECTIONS must stay the same length and order, because one index selects the
   * same section in all three. Entry 0 has an empty section because Top Stories uses the bare feed
   * path.
   */
  private static final String[] KEYS = {"h", "w", "n", "b", "t", "e", "s", "m", "snc"};
  private static final String[] NAMES = {
      "Top Stories", "World", "Nation", "Business", "Technology", "Entertainment", "Sports", "Health", "Science"};
  private static final String[] SECTIONS = {
      "", "WORLD", "NATION", "BUSINESS", "TECHNOLOGY", "ENTERTAINMENT", "SPORTS", "HEALTH", "SCIENCE"};

  private NewsTopics() {}

  public static LinkedHashSet<NewsTopic> catalog() {
    LinkedHashSet<NewsTopic> out = new LinkedHashSet<NewsTopic>();
    for (int i = 0; i < KEYS.length; i++) out.add(new NewsTopic(KEYS[i], NAMES[i]));
    return out;
  }

  private static int index(String key) {
    for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
    // Besides the exact keys, "science" in any letter case maps to index 8, the Science entry.
    return "science".equalsIgnoreCase(key) ? 8 : -1;
  }

  public static String name(NewsTopic topic) {
    int i = index(topic.topicKey);
    // Keys that are not sections fall back to the topic's own name, or to its key when the name is
    // null, cleaned to plain text and capped at 200 characters.
    return i >= 0 ? NAMES[i] : RssParser.plain(topic.topicName == null ? topic.topicKey : topic.topicName, 200);
  }

  public static String defaultEdition() {
    // A de_DE locale gives "DE:de", which is accepted; a locale with no country gives something
    // like ":en", which is not listed, so "US:en" is returned.
    String e = Locale.getDefault().getCountry().toUpperCase(Locale.US) + ":" +
        Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    return supportedEdition(e) ? e : "US:en";
  }

  public static boolean supportedEdition(String edition) {
    // Wrapping both the list and the candidate in "|" forces a whole-entry match: "US:e" is
    // rejected because "|US:e|" does not occur. A null edition returns false.
    return edition != null && ("|US:en|GB:en|AU:en|CA:en|CA:fr|IN:en|IN:hi|NZ:en|IE:en|ZA:en|SG:en|"
        + "DE:de|AT:de|CH:de|FR:fr|BE:fr|IT:it|ES:es|MX:es|AR:es|CO:es|CL:es|PE:es|"
        + "BR:pt|PT:pt-150|NL:nl|BE:nl|PL:pl|SE:sv|NO:no|DK:da|FI:fi|CZ:cs|GR:el|TR:tr|RU:ru|"
        + "UA:uk|JP:ja|KR:ko|TW:zh-Hant|HK:zh-Hant|ID:id|MY:en|TH:th|IL:he|").indexOf("|" + edition + "|") >= 0;
  }

  public static String url(NewsTopic topic, boolean customTopic, String edition) throws Exception {
    if (!supportedEdition(edition)) edition = "US:en";
    String[] parts = edition.split(":");
    String country = parts[0];
    String language = parts[1];
    // "GB:en" gives hl "en-GB", while "PT:pt-150" keeps "pt-150" because its language already
    // contains a hyphen.
    String hl = language.indexOf('-') >= 0 ? language : language + "-" + country;
    int i = customTopic ? -1 : index(topic.topicKey);
    String path = i > 0 ? "/headlines/section/topic/" + SECTIONS[i] : (i < 0 ? "/search" : "");
    String url = "https://news.google.com/rss" + path + "?hl=" + enc(hl) + "&gl=" + country + "&ceid=" + enc(edition);
    // Only the search form gets a q parameter; the topic key is cut to 200 characters before it is
    // encoded.
    return i < 0 ? url + "&q=" + enc(topic.topicKey.length() > 200 ? topic.topicKey.substring(0, 200) : topic.topicKey) : url;
  }

  /**
   * Form encoding turns spaces into "+" and ":" into "%3A".
   */
  private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
