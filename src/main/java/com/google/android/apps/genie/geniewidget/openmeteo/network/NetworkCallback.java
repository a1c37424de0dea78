package com.google.android.apps.genie.geniewidget.openmeteo.network;

/**
 * Callback interface for asynchronous processing of network
 * requests.
 */
public interface NetworkCallback<T, S> {
  /**
   * For feeds, T is the request and S the payload. MASFConnection reports progress as a percentage
   * from 0 to 100.
   */
  void success(T data, S metaData);
  void failure(Exception t);
  void progress(int percentage);
}
