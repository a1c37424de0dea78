package com.google.android.apps.genie.geniewidget.openmeteo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.UpdateReceiver;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Callback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides the device location. When a location request fails, a
 * location monitor keeps trying to obtain one and refreshes the widget
 * once it succeeds.
 */
public class GenieLocationProvider {

  private final Context ctx;
  private final LocationMonitor locationMonitor;

  public GenieLocationProvider(Context ctx) {
    this.ctx = ctx;
    this.locationMonitor = new LocationMonitor();
  }

  private LocationManager getLocationManager() {
    return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
  }

  @SuppressWarnings("Unused Parameter")
  private String getLocationProvider(LocationManager locationManager) {
    return LocationManager.NETWORK_PROVIDER;
  }

  /**
   * Returns the most recent location known to any location provider.
   *
   * @return The most recent previously detected location, or null if there is none
   * or location use for services is not enabled.
   */
  public GenieLocation getLastKnownLocation() {
    // Stored fixes are read only when the location-for-services setting equals 1. Any other value
    // returns null without asking the LocationManager.
    if (GoogleLocationSettingHelper.getUseLocationForServices(ctx) == 1) {
      // Iterate through all location providers and find the most recent one
      LocationManager locationManager = getLocationManager();
      List<String> providers = locationManager.getAllProviders();

      Location bestResult = null;
      // Keeps the fix with the newest getTime(). On equal times the fix from the earlier provider
      // in the list wins.
      for (String provider : providers) {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
          if (bestResult == null ||
              (bestResult != null && bestResult.getTime() < location.getTime())) {
            bestResult = location;
          }
        }
      }
      return bestResult != null ?
          new GenieLocation(bestResult.getLatitude(), bestResult.getLongitude(),
                            bestResult.getAccuracy())
          : null;
    }
    return null;
  }

  /**
   * Registers a single-use listener for the current location and returns immediately
   * @param callback receives the location or the failure
   * @param timeout time in milliseconds after which the last known location is reported
   */
  public void requestCurrentLocation(Callback<GenieLocation> callback, long timeout) {
    LocationManager locationManager = getLocationManager();
    String provider = getLocationProvider(locationManager);
    requestCurrentLocation(callback, timeout, provider);
  }

  /**
   * Returns the registered listener so the monitor can remove it later. Returns null when there is
   * no manager or provider, after the failure has already been reported.
   */
  private LocationListener requestCurrentLocation(final Callback<GenieLocation> callback,
      long timeout, final String provider) {
    final Timer timeoutTimer = new Timer();
    final LocationManager locationManager = getLocationManager();
    LocationListener listener = new LocationListener() {
      private boolean reported;

      @Override public synchronized void onLocationChanged(Location location) {
        // An update on the main looper and the timeout on the timer thread may both arrive; only
        // the first reports.
        if (reported) {
          return;
        }
        reported = true;
        // Unregisters and cancels the timer before reporting, so the request stays single-use
        // whether an update or the timeout arrives first.
        locationManager.removeUpdates(this);
        timeoutTimer.cancel();
        if (callback != null) {
          // A null location comes from the timeout path when the provider has no last known fix.
          // It is reported as the timeout failure.
          if (location != null) {
            GenieLocation gl = new GenieLocation(location.getLatitude(), location.getLongitude(),
                location.getAccuracy());
            callback.success(gl);
          } else {
            callback.failure(new Exception(LOCATION_REQUEST_TIMEOUT));
            // to continue monitoring location start the location scheduler on failure
            if (!(callback instanceof LocationMonitor)) {
              locationMonitor.start();
            }
          }
        }
      }

      @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

      @Override public void onProviderEnabled(String provider) {}

      @Override public void onProviderDisabled(String provider) {}
    };

    if (locationManager == null || provider == null) {
      if (callback != null) {
        callback.failure(new Exception(LOCATION_REQUEST_TIMEOUT));
        // to continue monitoring location start the location scheduler on failure
        if (!(callback instanceof LocationMonitor)) {
          locationMonitor.start();
        }
      }
      return null;
    }

    // With a timeout of 0 or less no timer task is scheduled. The request then waits for a real
    // update with no fallback.
    if (timeout > 0) {
      final LocationListener timeoutListener = listener;
      timeoutTimer.schedule(new TimerTask() {
        @Override public void run() {
          // Runs on the timer thread, not the main looper. It passes the provider's last known
          // fix, possibly null, through the same listener.
          timeoutListener.onLocationChanged(locationManager.getLastKnownLocation(provider));
        }
      }, timeout);
    }
    requestLocationUpdates(locationManager, listener, callback);

    return listener;
  }

  /**
   * stop the location update schedule
   */
  public void stopMonitor() {
    if (locationMonitor != null) {
      locationMonitor.stop();
    }
  }

  private static final String LOCATION_REQUEST_TIMEOUT = "No location or location request timed out.";

  private void requestLocationUpdates(LocationManager locationManager,
      LocationListener locationListener, Callback<GenieLocation> callback) {
    try {
      // A minimum time and distance of 0 ask for updates as soon as they come. They are delivered
      // on the main looper, so listener callbacks run on the UI thread.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
              locationListener, ctx.getMainLooper());
    } catch (IllegalArgumentException e) {
      if (Log.isLoggable("Genie", Log.WARN)) {
        Log.w("Genie", "no network location provider, can't get a location");
      }
      // This failure path does not start the monitor.
      callback.failure(new Exception("no network location provider, can't get a location"));
    }
  }

  /**
   * Retries the location after a failed request and refreshes the widget on success. current
   * indexes both arrays. A non-null listener means a request is pending.
   */
  private class LocationMonitor implements Callback<GenieLocation> {
    private final long[] timeouts = { 60000L, 300000L };
    private final String[] providers = { LocationManager.NETWORK_PROVIDER };
    private int current;

    private LocationListener listener;

    @Override public synchronized void failure(Exception t) {
      // Advances to the next provider on failure. With a single provider a failure ends monitoring
      // until start() is called again.
      if (current + 1 < providers.length) {
        current++;
        listener = requestCurrentLocation(this, timeouts[current], providers[current]);
      } else {
        listener = null;
      }
    }

    @Override public synchronized void success(GenieLocation response) {
      // refresh the widget once a location is available
      BroadcastReceiver br = new UpdateReceiver(false);
      // Calls the receiver directly with a null intent instead of sending a broadcast.
      br.onReceive(ctx, null);
      listener = null;
    }

    public synchronized void stop() {
      LocationManager lm = getLocationManager();
      if (listener != null && lm != null) {
        lm.removeUpdates(listener);
        listener = null;
      }
    }

    public synchronized void start() {
      // Ignored while a request is pending, so repeated failures elsewhere do not stack requests.
      // A new run always begins at index 0 with a 60000 ms timeout.
      if (listener == null) {
        current = 0;
        listener = requestCurrentLocation(this, timeouts[current], providers[current]);
      }
    }

  }
}
