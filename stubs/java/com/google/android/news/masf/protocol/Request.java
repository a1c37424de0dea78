// A small replacement written for this project for an outside library (package
// com.google.android.news.masf.protocol) that cannot be had here.
package com.google.android.news.masf.protocol;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** A request that MobileServiceMux sends; its listener hears the outcome. */
public abstract class Request {

  /** Told the outcome of a request, on the thread that sent it. */
  public interface Listener {
    void requestCompleted(Request request, Response response);

    void requestFailed(Request request, Exception e);
  }

  private Listener listener;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public Listener getListener() {
    return listener;
  }

  /**
   * Opens the connection for this request, relative to the mux URL where the request says so,
   * and sends the request; the caller reads the answer from the connection.
   */
  public abstract HttpURLConnection send(String muxUrl, int timeoutMs) throws IOException;

  protected static HttpURLConnection open(String url, int timeoutMs) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    return conn;
  }
}
