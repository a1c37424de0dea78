/*
 * Runs OMUtil.buildItem against the local web services that WebStandIns starts before each test
 * and closes after. It checks the item's place name, and six daily and ten hourly slices that
 * follow one another without gaps and include the current time. It also checks the errors for an
 * unknown city and for no location at all. A fake location set on the GenieRequest is looked up by
 * name; without one, the position in WebStandIns.ipLocation is used.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.openmeteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

import host.WebStandIns;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Weather items built from the Open-Meteo, geocoding and IP-location stand-ins. */
public class OMUtilTest {
  private static final long HOUR = 3600000L;
  private WebStandIns web;

  @Before
  public void start() throws Exception {
    web = WebStandIns.start();
  }

  @After
  public void stop() {
    web.close();
  }

  /**
   * Returns the message of whatever buildItem throws. Reaching fail means an item was built, and
   * since fail throws, the null return is never reached.
   */
  private static String failure(GenieRequest req) {
    try {
      OMUtil.buildItem(req);
    } catch (Exception expected) {
      return expected.getMessage();
    }
    fail("built an item");
    return null;
  }

  /** Asserts consecutive slices of the given length, the first of them covering now. */
  private static void assertSlices(List<WeatherCondition> slices, int count, long length, long now) {
    assertEquals(count, slices.size());
    WeatherCondition covering = null;
    // Each slice must last exactly length and start where the one before it ended. The first slice
    // holding now (start inclusive, end exclusive) is noted.
    for (int i = 0; i < count; i++) {
      WeatherCondition slice = slices.get(i);
      assertEquals(length, slice.getEndTimestamp() - slice.getTimestamp());
      if (i > 0) {
        assertEquals(slices.get(i - 1).getEndTimestamp(), slice.getTimestamp());
      }
      if (covering == null && slice.getTimestamp() <= now && now < slice.getEndTimestamp()) {
        covering = slice;
      }
    }
    assertTrue("no slice covers now", covering != null);
  }

  @Test
  public void preferredCityGivesItsNameAndForecast() throws Exception {
    GenieRequest req = new GenieRequest();
    req.setFakeLocation("New York");
    long now = System.currentTimeMillis();
    WeatherForecastItem item = OMUtil.buildItem(req);
    assertEquals("New York, New York", item.getLocation());
    List<WeatherCondition> days = item.getForecasts();
    // Six days of 24 hours each, the first of them containing the time read just before the build.
    assertSlices(days, 6, 24 * HOUR, now);
    // Days start at New York's midnight (the stand-in's zone there is UTC-5), not London's.
    assertEquals(5 * HOUR, days.get(0).getTimestamp() % (24 * HOUR));
    for (WeatherCondition day : days) {
      assertTrue(day.hasHighTemp() && day.hasLowTemp() && day.getHighTemp() >= day.getLowTemp());
    }
    assertSlices(item.getHourlyData(), 10, HOUR, now);
    WeatherCondition current = item.getCurrentCondition(now);
    // The condition for now must carry a temperature, a high and a sunrise.
    assertTrue(current.hasTemperature() && current.hasHighTemp() && current.getSunrise() != null);

    req.setFakeLocation("Atlantis");
    // The same request is reused with a name the geocoder does not know, and the name appears in
    // the message.
    assertEquals("City not found: Atlantis", failure(req));
  }

  @Test
  public void withoutLocationTheIpLocationIsUsed() throws Exception {
    // The IP location reads as latitude, longitude, city and region, and the item's name is built
    // from the last two.
    WebStandIns.ipLocation = "-33.86785,151.20732,Sydney,New South Wales";
    long now = System.currentTimeMillis();
    WeatherForecastItem item = OMUtil.buildItem(new GenieRequest());
    assertEquals("Sydney, New South Wales", item.getLocation());
    // The stand-in's zone at Sydney is UTC+10.
    assertEquals(14 * HOUR, item.getForecasts().get(0).getTimestamp() % (24 * HOUR));

    // An empty IP location leaves the request with nothing to place it by.
    WebStandIns.ipLocation = "";
    assertTrue(failure(new GenieRequest()).startsWith("No location available"));
  }
}
