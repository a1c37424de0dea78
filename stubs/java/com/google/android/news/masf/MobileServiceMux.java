// A small replacement written for this project for an outside library (package
// com.google.android.news.masf) that cannot be had here.
package com.google.android.news.masf;

import android.util.Log;

import com.google.android.news.masf.protocol.Request;
import com.google.android.news.masf.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Sends requests over HTTP, each on its own background thread, and tells each request's listener
 * the outcome on that thread.
 */
public class MobileServiceMux {

  private static final String TAG = "MobileServiceMux";

  private static volatile MobileServiceMux singleton;

  private final String url;
  private final int timeoutMs;
  private volatile boolean loggingEnabled;

  private MobileServiceMux(String url, int timeoutMs) {
    this.url = url;
    this.timeoutMs = timeoutMs;
  }

  /**
   * Makes a new singleton that sends to {@code url}, with {@code timeoutMs} for connecting and
   * for reading. The application name, version, platform and distribution are not sent.
   */
  public static void initialize(String url, String application, String version, String platform,
      String distribution, int timeoutMs) {
    singleton = new MobileServiceMux(url, timeoutMs);
  }

  public static MobileServiceMux getSingleton() {
    return singleton;
  }

  /** Whether failed requests are logged. */
  public void setLoggingEnabled(boolean enabled) {
    loggingEnabled = enabled;
  }

  public void submitRequest(Request request) {
    submitRequest(request, false);
  }

  /** Sends the request at once; {@code immediate} changes nothing here. */
  public void submitRequest(final Request request, boolean immediate) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        send(request);
      }
    }, TAG);
    thread.setDaemon(true);
    thread.start();
  }

  private void send(Request request) {
    Request.Listener listener = request.getListener();
    HttpURLConnection conn = null;
    Response response;
    try {
      conn = request.send(url, timeoutMs);
      int status = conn.getResponseCode();
      InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
      if (in == null) {
        in = new ByteArrayInputStream(new byte[0]);
      }
      response = new Response(status, in, conn.getContentLength());
    } catch (IOException e) {
      if (loggingEnabled) {
        Log.w(TAG, "Request failed", e);
      }
      if (conn != null) {
        conn.disconnect();
      }
      if (listener != null) {
        listener.requestFailed(request, e);
      }
      return;
    }
    try {
      if (listener != null) {
        listener.requestCompleted(request, response);
      }
    } finally {
      try {
        response.getInputStream().close();
      } catch (IOException e) {
        // The answer was read or is no longer wanted.
      }
      conn.disconnect();
    }
  }
}
