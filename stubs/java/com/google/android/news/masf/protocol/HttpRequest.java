// A small replacement written for this project for an outside library (package
// com.google.android.news.masf.protocol) that cannot be had here.
package com.google.android.news.masf.protocol;

import java.io.IOException;
import java.net.HttpURLConnection;

/** A plain HTTP GET of an absolute URL. */
public class HttpRequest extends Request {

  private final String url;

  public HttpRequest(String url) {
    this.url = url;
  }

  @Override
  public HttpURLConnection send(String muxUrl, int timeoutMs) throws IOException {
    return open(url, timeoutMs);
  }
}
