/*
 * Checks which place a refresh asks weather for: the preferred city when "use my location" is off,
 * no forecast for a city that can't be found, the device's last fix when location is permitted,
 * and the IP location when there is no fix. Each test starts WebStandIns in setUp and closes it in
 * tearDown. It sets preferences or device location first, then calls refresh, which places a
 * widget and waits up to 60 s for a READY model before comparing the forecast's location string.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsConfig;

import host.AndroidHost;
import host.WebStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: whose weather a refresh fetches, by the location preferences and the device. */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {

  private GenieApplication app;
  private WebStandIns web;

  @Before
  public void setUp() throws Exception {
    app = (GenieApplication) RuntimeEnvironment.getApplication();
    web = WebStandIns.start();
  }

  @After
  public void tearDown() {
    web.close();
  }

  /** Places a widget and waits for its refresh; returns the widget's id. */
  private int refresh() {
    int id = AndroidHost.placeWidget();
    MiniWidgetController controller = app.getMiniWidgetController();
    // The result of runUntil is asserted, so a refresh that never reaches READY fails here rather
    // than later on a null forecast.
    assertTrue(AndroidHost.runUntil(() -> !controller.isRequestInFlight()
        && app.getMiniWidgetModel().getState() == MiniWidgetModel.LoadState.READY, 60000));
    return id;
  }

  private String weatherCity() {
    return app.getMiniWidgetModel().getWeatherForecast().getLocation();
  }

  /** Location allowed by the device: a fix in Sydney while the IP says London. */
  private void allowLocation(boolean withFix) {
    // Grants coarse permission and enables the location service. With withFix false no last-known
    // location exists, so the refresh has to find the place some other way.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).setLocationEnabled(true);
    if (withFix) {
      Location fix = new Location(LocationManager.NETWORK_PROVIDER);
      fix.setLatitude(-33.87);
      fix.setLongitude(151.21);
      fix.setTime(System.currentTimeMillis());
      shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }
  }

  @Test
  public void preferredCityWinsWhenUseMyLocationIsOff() {
    allowLocation(true);
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
        .putString(app.getString(R.string.pref_key_prefer_location), "Tokyo").commit();
    refresh();
    assertEquals("Tokyo, Tokyo", weatherCity());
  }

  @Test
  public void unknownCityLeavesWeatherUnavailable() {
    GenieApplication.getPrefs().edit()
        .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
        .putString(app.getString(R.string.pref_key_prefer_location), "Atlantis").commit();
    // The refresh still ends READY, but with a null forecast. The widget shows its unavailable
    // view, and the status preference records the missing weather update.
    int id = refresh();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(app.getMiniWidgetModel().getWeatherForecast());
    View widget = AndroidHost.widgetView(id);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.weather_unavailable).getVisibility());
    assertTrue(AndroidHost.text(widget).contains("Weather unavailable"));
    assertTrue(GenieApplication.getPrefs().getString(NewsConfig.STATUS, "")
        .contains("Weather update unavailable"));
  }

  @Test
  public void deviceFixWhenLocationIsAllowed() {
    allowLocation(true);
    // The fix at -33.87, 151.21 shows up as "GPS -34,151", its coordinates rounded to whole
    // degrees.
    refresh();
    // Far from the IP's London, so the fix is named by its coordinates.
    assertEquals("GPS -34,151", weatherCity());
  }

  @Test
  public void locatesByIpWhenThereIsNoFix() {
    // The IP lookup is given a Tokyo entry before the refresh. With no fix, that entry is what
    // names the weather.
    WebStandIns.ipLocation = "35.6895,139.69171,Tokyo,Tokyo";
    allowLocation(false);
    refresh();
    assertEquals("Tokyo, Tokyo", weatherCity());
  }
}
