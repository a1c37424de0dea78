/*
 * Builds the NetworkConnection chosen by GConfig.NETWORK; only REAL uses the context and reaches
 * the network, and every other value yields an AlwaysFailConnection configured to fail or to serve
 * fixed items.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.network;

import android.content.Context;

import com.google.android.apps.genie.geniewidget.openmeteo.GConfig;

/**
 * Simple factory class for creating the configured NetworkConnection.
 */
public class NetworkConnectionFactory {
  /**
   * @param ctx context handed to the real network connection.
   */
  public static NetworkConnection create(Context ctx) {
    NetworkConnection connection;

    switch (GConfig.NETWORK) {
      case FAKE_ALWAYS_FAIL:
        connection = new AlwaysFailConnection();
        break;
      case FAKE_ALWAYS_FAIL_NEWS:
        // fakeNews false, fakeWeather true: succeeds with only the weather item, no news.
        connection = new AlwaysFailConnection(false, true);
        break;
      case FAKE_ALWAYS_FAIL_WEATHER:
        // The reverse case: only the two news headlines.
        connection = new AlwaysFailConnection(true, false);
        break;
      case FAKE:
        connection = new AlwaysFailConnection(true, true);
        break;
      case NO_CONTENT:
        // Succeeds with an empty item list rather than failing.
        connection = new AlwaysFailConnection(false, false);
        break;
      case REAL:
        connection = new MASFConnection(ctx);
        break;
      default:
        // Reached only for enum values without a case here.
        throw new IllegalArgumentException(
            "Unrecognized network type in GConfig: " + GConfig.NETWORK);
    }
    return connection;
  }

}
