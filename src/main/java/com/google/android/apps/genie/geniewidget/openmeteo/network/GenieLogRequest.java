package com.google.android.apps.genie.geniewidget.openmeteo.network;

/**
 * Contains the information needed to log the user clicking on a product.
 */
public class GenieLogRequest {

  private final byte[] eventId;
  private final int idx;
  private final int clickType;

  /**
   * eventId is stored by reference, not copied.
   */
  public GenieLogRequest(byte[] eventId, int idx, int clickType) {
    this.eventId = eventId;
    this.idx = idx;
    this.clickType = clickType;
  }

  public byte[] getEventId() {
    return eventId;
  }

  public int getIdx() {
    return idx;
  }

  public int getClickType() {
    return clickType;
  }

  /**
   * This is a constant and does not depend on the request's fields.
   */
  public int getSearchAction() {
    return 2;
  }
}
