/*
 * Loads the selected topics one by one. For each topic it checks the disk cache, then a
 * process-wide map of recent failures, and only then the fetcher. It merges the parsed items into
 * a single Result. FAILED maps a feed URL to the time of its last failed fetch. It holds at most
 * 32 entries, evicted in insertion order, and is guarded by synchronizing on the map itself.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/** Bounded RSS retrieval, cache decisions and process-wide failure suppression. */
public final class NewsLoader {
  /**
   * success is set when at least one topic produced items, or when nothing was selected. cached
   * means some items came from disk rather than a fresh fetch. stale means cached items were used
   * after a failed or paused fetch. detail holds only the most recent failure message.
   */
  public static final class Result {
    public boolean success;
    public boolean cached;
    public boolean stale;
    public int failures;
    public final List<NewsItem> items = new ArrayList<NewsItem>();
    public String detail = "";
  }

  public interface Fetcher {
    byte[] fetch(String url, NewsConfig config, long deadline) throws Exception;
  }

  // Static, so shared by the new instance created for each refresh.
  private static final LinkedHashMap<String, Long> FAILED =
      new LinkedHashMap<String, Long>();

  private final FeedCache cache;
  private final Fetcher fetcher;

  public NewsLoader(File root) {
    // The default fetcher ignores the config and delegates to FeedTransport.
    this(root, new Fetcher() {
      public byte[] fetch(String url, NewsConfig config, long deadline)
          throws Exception { return FeedTransport.fetch(url, deadline); }
    });
  }

  public NewsLoader(File root, Fetcher fetcher) {
    cache = new FeedCache(root);
    this.fetcher = fetcher;
  }

  /**
   * A null include list becomes Top Stories, but an empty, non-null list is kept as is. So with no
   * custom topics, the result is success with no items.
   */
  public Result load(List<NewsTopic> includeTopics, List<NewsTopic> customTopics,
      NewsConfig config, boolean force, long now) {
    Result result = new Result();
    List<NewsTopic> topics = new ArrayList<NewsTopic>();
    List<Boolean> custom = new ArrayList<Boolean>();
    HashSet<String> seen = new HashSet<String>();
    if (includeTopics == null) {
      includeTopics = new ArrayList<NewsTopic>();
      includeTopics.add(new NewsTopic("h", "Top Stories"));
    }
    append(topics, custom, seen, includeTopics, false);
    if (customTopics != null) { append(topics, custom, seen, customTopics, true); }
    if (topics.size() == 0) {
      result.success = true; // Nothing selected: success without items.
      return result;
    }

    // One 40-second budget is shared by all topics, so later topics get less time if earlier ones
    // are slow.
    long deadline = System.currentTimeMillis() + 40000L;
    for (int topicIndex = 0; topicIndex < topics.size(); topicIndex++) {
      NewsTopic topic = topics.get(topicIndex);
      boolean customTopic = custom.get(topicIndex);
      String url = null;
      try {
        url = NewsTopics.url(topic, customTopic, config.edition);
        FeedCache.Entry cached = cache.read(url, now);
        List<FeedItem> items = null;
        if (cached != null) {
          // A cached file that fails to parse is treated as absent.
          try { items = RssParser.parse(cached.bytes, cached.time); }
          catch (Exception ignored) { cached = null; }
        }
        boolean fresh = cached != null && now - cached.time < FeedCache.FRESH_MS;
        boolean suppressed;
        synchronized (FAILED) {
          Long last = FAILED.get(url);
          // A failed URL is not refetched for 5 minutes unless forced. A failure at t suppresses
          // fetches at t+4min but not at t+5min. A negative gap, from a failure time in the
          // future, never suppresses.
          suppressed = !force && last != null && now - last >= 0L &&
              now - last < 5L * 60L * 1000L;
        }
        // Without a forced refresh, a fresh cache is used without fetching. While suppressed and
        // not fresh, the topic counts as a failure and falls back to any cached items, marked
        // stale. Every other case fetches from the network.
        if (fresh && !force || suppressed) {
          if (suppressed && !fresh) {
            result.failures++;
            result.detail = "Retry paused for five minutes; manual refresh retries now";
            if (items == null) { continue; }
            result.stale = true;
          }
        } else {
          try {
            byte[] bytes = fetcher.fetch(url, config, deadline);
            items = RssParser.parse(bytes, now);
            // A failed cache write still returns the freshly fetched items.
            try { cache.write(url, bytes, now); } catch (IOException ignored) {}
            synchronized (FAILED) { FAILED.remove(url); }
            // Clearing this keeps freshly fetched items from marking the result as cached.
            cached = null;
          } catch (Exception ex) {
            synchronized (FAILED) {
              FAILED.put(url, now);
              // Re-putting an existing URL keeps its original insertion position, so eviction
              // removes the URL that first failed longest ago.
              while (FAILED.size() > 32) {
                FAILED.remove(FAILED.keySet().iterator().next());
              }
            }
            result.failures++;
            result.detail = ex.getClass().getSimpleName() + ": " + ex.getMessage();
            if (items == null) { continue; }
            result.stale = true;
          }
        }
        if (items == null) { continue; }
        if (cached != null) { result.cached = true; }
        result.success = true;
        for (int index = 0; index < items.size(); index++) {
          FeedItem item = items.get(index);
          NewsItem newsItem = new NewsItem(topic.topicKey,
              customTopic ? RssParser.plain(topic.topicKey, 200)
                  : NewsTopics.name(topic),
              item.title, item.link, null, item.source,
              item.timestamp, item.guid, item.snippet);
          // The log position runs across all topics, not per topic.
          newsItem.setLogInfo(null, result.items.size());
          result.items.add(newsItem);
        }
      } catch (Exception ex) {
        // Catches errors outside the fetch block, such as building the URL or reading the cache,
        // and counts them as a failure for that topic.
        result.failures++;
        result.detail = String.valueOf(ex.getMessage());
      }
    }
    return result;
  }

  private static void append(List<NewsTopic> topics, List<Boolean> custom,
      HashSet<String> seen, List<NewsTopic> source, boolean isCustom) {
    // Stops at 12 topics in total, so custom topics only get the slots left after the include
    // list. With 10 include topics, at most 2 custom topics are used. A key already seen,
    // including one seen in the other list, is skipped and keeps its first occurrence.
    for (int index = 0; index < source.size() && topics.size() < 12; index++) {
      NewsTopic topic = source.get(index);
      if (topic == null || topic.topicKey == null ||
          topic.topicKey.trim().length() == 0 || !seen.add(topic.topicKey)) {
        continue;
      }
      topics.add(topic);
      custom.add(isCustom);
    }
  }
}
