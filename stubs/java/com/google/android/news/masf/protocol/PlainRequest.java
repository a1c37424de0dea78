// A small replacement written for this project for an outside library (package
// com.google.android.news.masf.protocol) that cannot be had here.
package com.google.android.news.masf.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** A request to a service behind the mux: its payload is POSTed to the mux URL + its uri. */
public class PlainRequest extends Request {

  private final String uri;
  private byte[] payload = new byte[0];

  public PlainRequest(String uri) {
    this.uri = uri;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  @Override
  public HttpURLConnection send(String muxUrl, int timeoutMs) throws IOException {
    HttpURLConnection conn = open(muxUrl + uri, timeoutMs);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/octet-stream");
    conn.setFixedLengthStreamingMode(payload.length);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(payload);
    }
    return conn;
  }
}
