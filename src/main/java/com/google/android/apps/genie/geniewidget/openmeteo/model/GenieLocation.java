/*
 * Holds a fixed latitude, longitude and accuracy and, when the platform offers a Geocoder,
 * resolves the point to a city name in the default locale.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.model;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Class for describing and working with locations.
 */
public class GenieLocation {

  private final double lat;
  private final double lng;

  private final float accuracy;

  private Geocoder geocoder;

  public GenieLocation(double lat, double lng, float accuracy) {
    this.lat = lat;
    this.lng = lng;
    this.accuracy = accuracy;
    // Without a Geocoder backend the field stays null and getGeocodedCity returns null.
    if (Geocoder.isPresent()) {
      geocoder = new Geocoder(GenieApplication.getContext(), Locale.getDefault());
    }
  }

  public double getLat() {
    return lat;
  }

  public double getLng() {
    return lng;
  }

  public float getAccuracy() {
    return accuracy;
  }

  @Override
  public String toString() {
    return lat + ", " + lng + " +/-" + accuracy;
  }

  public String getGeocodedCity() {
    String cityName = null;
    if (Geocoder.isPresent()) {
      if (geocoder != null) {
        try {
          // Asks for at most one address; Geocoder.getFromLocation runs synchronously and may do
          // network I/O, so calling this on the UI thread blocks it.
          List<Address> addrList = geocoder.getFromLocation(lat, lng, 1);
          if (addrList != null && addrList.size() != 0) {
            Address address = addrList.get(0);
            // The result stays null when there is no match, the locality is unknown, or the lookup
            // throws IOException.
            cityName = address.getLocality();
          }
        } catch (IOException ioe) {
          //Ignore.
        }
      }
    }
    return cityName;
  }
}
