// A small replacement written for this project for an outside library (package
// com.google.android.news.masf.protocol) that cannot be had here.
package com.google.android.news.masf.protocol;

import java.io.DataInputStream;

/** The answer to an HttpRequest. */
public class HttpResponse {

  private final Response response;

  public HttpResponse(Response response) {
    this.response = response;
  }

  /** The body of the HTTP answer. */
  public DataInputStream getDataInputStream() {
    return new DataInputStream(response.getInputStream());
  }
}
