/*
 * Holds one news story tagged NEWS. Every text field and the timestamp are fixed by the
 * constructor. Only the thumbnail Uri can change afterwards, once the controller has resolved the
 * story's image.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.items;

import android.net.Uri;

public class NewsItem extends DashboardItem {

  private final String topicId;
  private final String category;
  private final String title;
  private final String linkUrl;
  private final String thumbnailUrl;
  private final String guid;
  private final long timestamp;
  private final String source;
  private final String snippet;

  /**
   * Null until set. fetchNewsImage sets it to a content Uri when the image is cached, or to null
   * when the download came back empty.
   */
  private Uri thumbnailUri;

  /**
   * Argument order differs from field order: source, timestamp, guid and snippet follow the
   * thumbnail URL, so callers must match positions.
   */
  public NewsItem(String topicId, String category, String title, String linkUrl,
      String thumbnailUrl, String source, long timestamp, String guid, String snippet) {
    super(ItemType.NEWS);
    this.topicId = topicId;
    this.category = category;
    this.title = title;
    this.linkUrl = linkUrl;
    this.thumbnailUrl = thumbnailUrl;
    this.source = source;
    this.timestamp = timestamp;
    this.guid = guid;
    this.snippet = snippet;
    }

  public String getTopicId() {
    return topicId;
    }

  public String getCategoryTitle() {
    return category;
    }

  public String getTitle() {
    return title;
    }

  public String getLinkUrl() {
    return linkUrl;
    }

  public String getThumbnailUrl() {
    return thumbnailUrl;
    }

  public Uri getThumbnailUri() {
    return thumbnailUri;
  }

  public void setThumbnailUri(Uri thumbnailUri) {
    this.thumbnailUri = thumbnailUri;
    }

  public long getTimestamp() {
    return timestamp;
    }

  // Globally-unique identifier for the story.
  public String getGuid() {
    return guid;
  }

  public String getSource() {
    return source;
    }

  @Override
  public String toString() {
    // Returns the topic id, not the title.
    return getTopicId();
    }

  public String getSnippet() {
    return snippet;
    }
}
