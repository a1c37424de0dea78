/*
 * Turns raw RSS bytes into at most MAX_ITEMS FeedItem objects in one streaming pass. The
 * link-check, date, plain-text and SHA-256 hex helpers are used by that pass and are also public.
 * Structure is enforced by depth: rss at depth 1, channel at 2, item at 3. The text of each direct
 * child of an item is collected in a shared buffer and saved to per-item variables when that child
 * closes. Input size, event count and field length are capped, DTDs are refused, and any breach or
 * unfinished structure throws IOException instead of returning a partial list. Items without a
 * title or an http/https link are dropped, and so are repeated ids.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Bounded, namespace-aware RSS parser using Android's XmlPullParser. */
public final class RssParser {
  public static final int MAX_ITEMS = 20;
  /**
   * MAX_FIELD counts characters of one decoded field, while MAX_BYTES limits the raw input bytes.
   */
  public static final int MAX_FIELD = 16 * 1024;
  public static final int MAX_BYTES = 512 * 1024;
  private RssParser() {}

  public static List<FeedItem> parse(byte[] data, long now) throws Exception {
    if (data.length > MAX_BYTES) throw new IOException("News feed exceeds 512 KiB");
    XmlPullParserFactory f = XmlPullParserFactory.newInstance();
    f.setNamespaceAware(true);
    XmlPullParser p = f.newPullParser();
    // Some parser implementations may not support this feature, so the failure is ignored; DOCDECL
    // events are still rejected inside the loop.
    try { p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false); } catch (XmlPullParserException ignored) {}
    // A null encoding lets the parser detect the charset from the bytes or the XML declaration.
    p.setInput(new ByteArrayInputStream(data), null);
    List<FeedItem> out = new ArrayList<FeedItem>();
    StringBuilder field = new StringBuilder(); String fieldName = "";
    String title = "", link = "", src = "", guid = "", date = "", desc = "";
    // A depth of -1 means not inside an item, or not capturing a field.
    int itemDepth = -1, captureDepth = -1, events = 0;
    boolean sawRss = false, sawChannel = false, inItem = false;
    HashSet<String> ids = new HashSet<String>();
    // nextToken, unlike next, reports DOCDECL, ENTITY_REF and CDSECT as separate events, which the
    // checks below depend on.
    for (int e = p.nextToken(); e != XmlPullParser.END_DOCUMENT; e = p.nextToken()) {
      if (++events > 100000) throw new IOException("News feed too complex");
      if (e == XmlPullParser.DOCDECL) throw new IOException("DTD is not allowed in news feeds");
      if (e == XmlPullParser.START_TAG) {
        String name = p.getName();
        if (p.getDepth() == 1) {
          // Only the root element is checked, so a page whose root is html fails at once.
          if (!"rss".equals(name)) throw new IOException("Expected an RSS feed, not a web page");
          sawRss = true;
        }
        if (sawRss && p.getDepth() == 2 && "channel".equals(name)) sawChannel = true;
        if (sawChannel && p.getDepth() == 3 && "item".equals(name)) {
          // Clearing every field at each item start stops values from an earlier item carrying
          // over into one that lacks that child.
          inItem = true; itemDepth = p.getDepth(); title = link = src = guid = date = desc = ""; fieldName = "";
        } else if (inItem && p.getDepth() == itemDepth + 1) {
          // Only direct children start a capture. Text in deeper nested elements still passes the
          // inItem check below, so it is appended to the current child's buffer.
          field.setLength(0); fieldName = name; captureDepth = p.getDepth();
        }
      } else if (inItem && (e == XmlPullParser.TEXT || e == XmlPullParser.CDSECT || e == XmlPullParser.ENTITY_REF || e == XmlPullParser.IGNORABLE_WHITESPACE)) {
        String text = p.getText();
        // A null text for an entity reference means the parser could not resolve it.
        if (text == null && e == XmlPullParser.ENTITY_REF) throw new IOException("Unresolved XML entity");
        // The length is checked before appending, so the buffer never grows past MAX_FIELD.
        if (text != null && field.length() + text.length() > MAX_FIELD) throw new IOException("News field too long");
        if (text != null) field.append(text);
      } else if (e == XmlPullParser.END_TAG && inItem) {
        if (p.getDepth() == captureDepth) {
          String v = field.toString().trim();
          // Child names not listed here are discarded, and a repeated child overwrites the earlier
          // value.
          if ("title".equals(fieldName)) title = v; else if ("link".equals(fieldName)) link = v; else if ("source".equals(fieldName)) src = v; else if ("guid".equals(fieldName)) guid = v; else if ("pubDate".equals(fieldName)) date = v; else if ("description".equals(fieldName)) desc = v;
          captureDepth = -1; fieldName = "";
        }
        if (p.getDepth() == itemDepth) {
          inItem = false; title = RssParser.plain(title, 500); src = RssParser.plain(src, 200);
          if (title.length() != 0 && safeLink(link)) {
            // safeLink has already ensured the link has a host, so a missing source becomes the
            // host name, e.g. "example.com".
            if (src.length() == 0) src = new URI(link).getHost();
            // With source "Daily Times", the title "Rain due - Daily Times" becomes "Rain due".
            String suffix = " - " + src; if (title.endsWith(suffix)) title = title.substring(0, title.length() - suffix.length());
            // Ids are "rss-" plus 64 hex characters. When the guid is empty, the link is hashed
            // and then hashed again.
            String key = guid.length() == 0 ? digest(link) : guid; String id = "rss-" + digest(key);
            // After 20 items are kept, later items are still parsed and checked but not added;
            // ids.add is skipped by short-circuit evaluation.
            if (out.size() < MAX_ITEMS && ids.add(id))
              out.add(new FeedItem(title, link, src, parseDate(date, now), id, RssParser.plain(desc, 1200)));
          }
        }
      }
    }
    // inItem still true at the end means an item was never closed, for example in a truncated
    // download.
    if (!sawRss || !sawChannel || inItem) throw new IOException("Incomplete RSS feed");
    return out;
  }

  public static boolean safeLink(String link) {
    try { URI u = new URI(link); return ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme())) && u.getHost() != null && u.getUserInfo() == null && link.length() <= 8192; } catch (Exception e) { return false; }
  }

  public static long parseDate(String value, long fallback) {
    // The patterns are tried in order: full RFC 822 style, then without the weekday, then without
    // seconds.
    String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z"};
    for (String pattern : patterns) try {
      SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Non-lenient parsing rejects out-of-range fields, such as day 32, instead of rolling them
      // over.
      f.setLenient(false);
      long time = f.parse(value).getTime();
      // Accept dates up to one day ahead of the fallback time; later ones are rejected.
      if (time > 0 && time <= fallback + 24L * 60L * 60L * 1000L) return time;
    } catch (Exception ignored) {}
    // A null, empty or unparseable value, or one dated more than a day after the fallback, yields
    // the fallback time.
    return fallback;
  }

  public static String plain(String value, int max) {
    // Script and style blocks are removed with their contents. The backreference requires a
    // matching closing tag, and other tags are replaced by spaces.
    String s = value.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", " ").replaceAll("(?s)<[^>]*>", " ");
    // &amp; is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
    s = s.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    // Tags are stripped again because decoding &lt; and &gt; can form new ones.
    s = s.replaceAll("<[^>]*>", " ").replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    // For example, "<b>A &amp; B</b>" becomes " A & B " and is then trimmed to "A & B".
    return s.length() > max ? s.substring(0, max) : s;
  }

  public static String digest(String value) {
    try { byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
      // Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
      StringBuilder s = new StringBuilder(); for (byte x : b) { int v = x & 0xff; s.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15)); }
      return s.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
}
