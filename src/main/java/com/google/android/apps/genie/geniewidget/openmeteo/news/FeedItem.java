/*
 * Immutable result of parsing one feed entry, which NewsLoader copies field by field into a
 * NewsItem; the timestamp is later shown as milliseconds since the epoch.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

/** One parsed RSS item. */
public final class FeedItem {
  public final String title;
  public final String link;
  public final String source;
  public final long timestamp;
  public final String guid;
  public final String snippet;
  public FeedItem(String title, String link, String source,
      long timestamp, String guid, String snippet) {
    this.title = title;
    this.link = link;
    this.source = source;
    this.timestamp = timestamp;
    this.guid = guid;
    this.snippet = snippet;
  }
}
