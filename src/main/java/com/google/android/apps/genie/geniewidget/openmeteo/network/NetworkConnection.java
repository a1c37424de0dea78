package com.google.android.apps.genie.geniewidget.openmeteo.network;

/**
 * Interface defining how to obtain data from genie server.
 */
public interface NetworkConnection {

  /**
   * Request raw data from the server.
   *
   * @param softMaxAge Max age in milliseconds to use non-expired cache if it is fresh.
   * @param hardMaxAge Max age in milliseconds to use stale cache on error.
   */
  void getRawFeed(GenieRequest req,
                  long softMaxAge,
                  long hardMaxAge,
                  NetworkCallback<GenieRequest, GeniePayload> callback);


  /**
   * Get the results of a request to a particular URL.
   */
  void getUrl(String url, long maxAgeMs, boolean useCache, NetworkCallback<String, byte[]> callback);

  /**
   * Logs that the user clicked on a product.
   */
  void logClick(GenieLogRequest request);
}
