/*
 * Payload passed to MiniWidgetController.newsComplete: it carries the GeniePayload items and time
 * plus a news flag, an overall success flag and a status message.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;

import java.util.List;

/** Result of an independent weather/news refresh. */
public final class NewsResult extends GeniePayload {
  public final boolean clearNews;
  public final boolean success;
  public final String message;
  public NewsResult(List<DashboardItem> items, boolean clearNews,
      boolean success, String message, long at) {
    super(items, false, at);
    this.clearNews = clearNews;
    this.success = success;
    this.message = message;
  }
}
