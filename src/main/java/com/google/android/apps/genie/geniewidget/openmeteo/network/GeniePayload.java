package com.google.android.apps.genie.geniewidget.openmeteo.network;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;

import java.util.List;

/**
 * Encapsulates the parsed dashboard items from a Genie response and
 * whether or not they came from a cached datasource.
 */
public class GeniePayload {

  private final List<DashboardItem> payload;
  private final boolean isCached;
  /**
   * Milliseconds. For a cached payload this is the cache entry's timestamp. The fake connection
   * passes 0.
   */
  private final long timeStamp; // Time when the data was fetched


  public GeniePayload(List<DashboardItem> payload, boolean isCached, long timeStamp) {
    this.payload = payload;
    this.isCached = isCached;
    this.timeStamp = timeStamp;
  }

  public List<DashboardItem> getPayload() {
    return payload;
  }

  public long getTimeStampMillis() {
    return timeStamp;
  }

  @Override
  public String toString() {
    // isCached has no getter and appears only in this text.
    return "GeniePayload: isCached: " + isCached + " payload: "
        + (payload != null ? payload.size() : "[null]");
  }

}
