// A small replacement written for this project for an outside library (package
// com.google.android.news.masf.protocol) that cannot be had here.
package com.google.android.news.masf.protocol;

import java.io.InputStream;

/** The answer to a request: HTTP status and body; readable while the listener runs. */
public class Response {

  private final int statusCode;
  private final InputStream in;
  private final int length;

  /** {@code length} is the body length in bytes, or -1 when unknown. */
  public Response(int statusCode, InputStream in, int length) {
    this.statusCode = statusCode;
    this.in = in;
    this.length = length;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public InputStream getInputStream() {
    return in;
  }

  public int getStreamLength() {
    return length;
  }
}
