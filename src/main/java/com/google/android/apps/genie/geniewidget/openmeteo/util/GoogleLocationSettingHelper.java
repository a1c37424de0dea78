/*
 * Combines two checks into one int: the coarse location permission, and whether the system
 * location service is switched on.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Tells whether the device lets this app use its location.
 */
public class GoogleLocationSettingHelper {

  /**
   * @return 1 when location is switched on and the app holds the location permission, else 0
   */
  public static int getUseLocationForServices(Context context) {
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean allowed = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    // Both must hold, and a missing location service also yields 0; for example, permission
    // granted with location off returns 0.
    return allowed && locationManager != null && locationManager.isLocationEnabled() ? 1 : 0;
  }
}
