/*
 * Stores per-widget news and weather flags with WidgetPrefsParser and reads them back from its
 * serialized form, {id=value, ...}. It checks that entries that do not parse are dropped, and that
 * at most ten widgets are kept, the earliest added going first.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The per-widget news and weather flags as stored in one preference string. */
public class WidgetPrefsParserTest {

  @Test
  public void serializedFlagsReadBack() {
    WidgetPrefsParser prefs = new WidgetPrefsParser();
    prefs.setPrefs(5, true, true);
    prefs.setPrefs(7, false, true);
    prefs.setPrefs(9, true, false);
    WidgetPrefsParser read = new WidgetPrefsParser(prefs.serialize());
    assertTrue(read.showNews(5) && read.showWeather(5));
    assertTrue(!read.showNews(7) && read.showWeather(7));
    assertTrue(read.showNews(9) && !read.showWeather(9));
    // An id that was never set shows neither news nor weather.
    assertFalse(read.showNews(6) || read.showWeather(6));
  }

  @Test
  public void malformedEntriesAreSkipped() {
    // Only 1=3 and 6=2 have a numeric id and a numeric value; the other four entries are dropped.
    WidgetPrefsParser read = new WidgetPrefsParser("{1=3, x=2, 4, 5=y, =1, 6=2}");
    assertEquals("{1=3, 6=2}", read.serialize());
    read.setData("{}");
    assertEquals("{}", read.serialize());
  }

  @Test
  public void atMostTenWidgetsAreKept() {
    StringBuilder stored = new StringBuilder("{");
    for (int id = 1; id <= 12; id++) {
      stored.append(id == 1 ? "" : ", ").append(id).append("=3");
    }
    WidgetPrefsParser read = new WidgetPrefsParser(stored.append('}').toString());
    // Twelve are stored and ten kept, so the first two ids in the string are lost.
    assertFalse(read.showNews(1) || read.showNews(2));
    assertTrue(read.showNews(3) && read.showNews(12));
    // Changing a kept widget does not save it from being dropped first.
    read.setPrefs(3, false, true);
    read.setPrefs(13, true, true);
    // Adding 13 makes eleven, so 3 is dropped while 4 and 13 remain.
    assertFalse(read.showWeather(3));
    assertTrue(read.showWeather(4) && read.showNews(13));
  }
}
