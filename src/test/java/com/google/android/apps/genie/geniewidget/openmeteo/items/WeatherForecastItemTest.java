/*
 * Tests how WeatherForecastItem picks the condition shown as now for a given time. An hourly slice
 * covering the time wins; otherwise the current condition, while its span covers the time;
 * otherwise a covering daily forecast; and when nothing covers the time, the current condition
 * again. The tests also check what the chosen slices end up borrowing: sunrise, sunset and missing
 * highs and lows from the current condition, and a missing description and icon from the first
 * hour.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;

import org.junit.Test;

/** Which slice of a forecast is shown as the weather now. */
public class WeatherForecastItemTest {

  /**
   * Builds a slice with no sunrise or sunset and an icon name derived from its description, so
   * both can be checked; a high or low of -999 marks a value the tests expect to be filled in.
   */
  private static WeatherCondition slice(long from, long to, String description, int high, int low) {
    return new WeatherCondition(from, to, null, description, "icon-" + description, 10, high, low,
        "5", "50", null, null);
  }

  @Test
  public void hourlySliceWinsThenCurrentThenDaily() {
    WeatherForecastItem item = new WeatherForecastItem("Town");
    // Current spans 0 to 5000 and is the only condition with sunrise, sunset, high 20 and low 8,
    // the values the hourly slices are checked against.
    WeatherCondition current = new WeatherCondition(0L, 5000L, null, "Now", "icon-now", 12, 20, 8,
        "5", "50", "6:10", "18:20");
    item.setCurrentCondition(current);
    WeatherCondition early = slice(0L, 1000L, "Early", 15, -999);
    // Both temperatures are -999, and the checks below find them replaced by current's 20 and 8,
    // while early keeps its own high of 15.
    WeatherCondition late = slice(1000L, 2000L, "Late", -999, -999);
    item.addHourlyDatapoint(early);
    item.addHourlyDatapoint(late);
    WeatherCondition day = slice(0L, 10000L, "Day", 22, 5);
    item.addForecast(day);

    // Both ends are inclusive; on overlap the earlier slice wins.
    assertSame(early, item.getCurrentCondition(1000L));
    assertSame(late, item.getCurrentCondition(2000L));
    // The hour gets the day's sunrise and sunset, and only its missing high and low.
    assertEquals("6:10", late.getSunrise());
    assertEquals("18:20", late.getSunset());
    assertEquals(20, late.getHighTemp());
    assertEquals(8, late.getLowTemp());
    assertEquals(15, early.getHighTemp());

    // At 3000 no hourly slice covers the time and current's 0–5000 span does, so current beats the
    // day even though the day also covers 3000.
    assertSame(current, item.getCurrentCondition(3000L));
    // At 7000 only the day's 0–10000 span covers the time.
    assertSame(day, item.getCurrentCondition(7000L));
    // At 20000 nothing covers the time, and current is still returned.
    assertSame(current, item.getCurrentCondition(20000L));
  }

  @Test
  public void missingDescriptionIsBorrowedFromTheFirstHour() {
    WeatherForecastItem item = new WeatherForecastItem("Town");
    // An empty description with a null icon counts as missing.
    WeatherCondition current = new WeatherCondition(0L, 5000L, null, "", null, 12, 20, 8,
        "5", "50", null, null);
    item.setCurrentCondition(current);
    // Neither hour covers 1000, yet the description and icon checked below come from the first
    // hour added, not from a covering one.
    item.addHourlyDatapoint(slice(6000L, 7000L, "Rain", 15, 5));
    item.addHourlyDatapoint(slice(7000L, 8000L, "Snow", 15, 5));

    assertSame(current, item.getCurrentCondition(1000L));
    assertEquals("Rain", current.getDescription());
    assertEquals("icon-Rain", current.getImageUrl());

    // With no hours to borrow from, current is still the answer.
    WeatherForecastItem bare = new WeatherForecastItem("Town");
    WeatherCondition blank = new WeatherCondition(0L, 5000L, null, null, null, 12, 20, 8,
        "5", "50", null, null);
    bare.setCurrentCondition(blank);
    assertSame(blank, bare.getCurrentCondition(1000L));
  }
}
