/*
 * Base for feed items: each holds an item type fixed at construction, plus an event id and list
 * index that setLogInfo attaches later and the getters return unchanged.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.items;

public abstract class DashboardItem {

  public enum ItemType {
    NEWS,
    WEATHER_FORECAST,
  }

  private final ItemType type;
  private byte[] eventId;
  private int index;

  public DashboardItem(ItemType type) {
    this.type = type;
  }

  public ItemType getType() {
    return type;
        }

  public void setLogInfo(byte[] eventId, int idx) {
    this.eventId = eventId;
    this.index = idx;
    }

  public byte[] getEventId() {
    return this.eventId;
  }

  public int getIndex() {
    return this.index;
  }

}
