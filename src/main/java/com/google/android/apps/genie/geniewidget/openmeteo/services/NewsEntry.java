/*
 * Tracks one news item's local cache: its guid, cache file path, download status and creation
 * time. A new entry starts as DOWNLOADING, stamped with the current time. serialize writes the
 * four fields as comma-separated text, and deserialize rebuilds an entry from exactly that form.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.services;

import java.io.IOException;
import java.io.Serializable;

public class NewsEntry implements Serializable {
  private static final long serialVersionUID = 5499661238334647341L;

  public enum NewsEntryStatus {
    DOWNLOADING, READY, FAILED
  };

  private final String guid;
  private String localCache;
  private NewsEntryStatus status;
  private long createTime;

  public NewsEntry(String guid) {
    this.guid = guid;
    this.status = NewsEntryStatus.DOWNLOADING;
    this.createTime = System.currentTimeMillis();
  }

  public String getLocalCache() {
    return localCache;
  }

  public NewsEntryStatus getStatus() {
    return status;
  }

  public void setCacheFile(String localFile) {
    this.localCache = localFile;
  }

  public void setStatus(NewsEntryStatus status) {
    this.status = status;
  }

  public void setCreateTime(long time) {
    this.createTime = time;
  }

  public byte[] serialize() {
    StringBuilder s = new StringBuilder();
    s.append(guid);
    // A null cache is written as the text null, for example abc,null,READY,1000, and deserialize
    // maps that text back to null.
    s.append("," + localCache);
    s.append("," + status);
    s.append("," + createTime);
    return s.toString().getBytes();
  }

  public static NewsEntry deserialize(byte[] data) throws IOException {
    String[] elements = new String(data).split(",");
    // Any field count other than four is rejected; an unknown status or a non-numeric time throws
    // the runtime exceptions of valueOf and parseLong instead.
    if (elements.length != 4) {
      throw new IOException("Badly formed data");
    }

    NewsEntry e = new NewsEntry(elements[0]);
    e.setCacheFile("null".equals(elements[1]) ? null : elements[1]);

    e.setStatus(NewsEntryStatus.valueOf(elements[2]));
    e.setCreateTime(Long.parseLong(elements[3]));

    return e;
  }

  @Override
  public String toString() {
    return "NewsEntry: " + status + " guid: " + guid + " cache: " + localCache;
  }
}
