/*
 * Downloads one feed over HTTPS and follows redirects by hand, so that every hop's URL is
 * rechecked for host, scheme, port and user info before it is requested. Each request's connect
 * and read timeouts are derived from the caller's deadline. The body is streamed into memory with
 * both a size cap (RssParser.MAX_BYTES) and a deadline check. The method returns the bytes or
 * throws IOException.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Strict HTTPS transport limited to news.google.com. */
public final class FeedTransport {
  private FeedTransport() {}

  public static byte[] fetch(String url, long deadline) throws Exception {
    // Allows five requests: the original one plus four redirects. A redirect received on hop 4
    // throws.
    for (int hop = 0; hop <= 4; hop++) {
      URL current = new URL(url);
      // Only HTTPS to news.google.com, without user info or another port.
      if (!"news.google.com".equalsIgnoreCase(current.getHost()) ||
          current.getUserInfo() != null ||
          (current.getPort() != -1 && current.getPort() != 443) ||
          !"https".equals(current.getProtocol())) {
        throw new IOException("Untrusted news redirect");
      }
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0L) {
        throw new IOException("News refresh timed out");
      }
      HttpURLConnection connection = (HttpURLConnection) current.openConnection();
      InputStream in = null;
      try {
        // Example: with 3000 ms remaining the timeout is 3000; with 20000 ms remaining it is
        // capped at 8000. The cap keeps the int cast in range.
        int timeout = (int) Math.min(8000L, remaining);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Automatic redirects are off, so each redirect target passes through the host check at
        // the top of the loop.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty(
            "User-Agent", "GenieOpenMeteo/2.0 (Android 2.3; RSS)");
        connection.setRequestProperty("Accept",
            "application/rss+xml,application/xml,text/xml");
        // Requests an uncompressed body, so the size limits apply to the bytes that are handed to
        // the parser.
        connection.setRequestProperty("Accept-Encoding", "identity");
        int status = connection.getResponseCode();
        if (status == 301 || status == 302 || status == 303 ||
            status == 307 || status == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null || hop == 4) {
            throw new IOException("Too many news redirects");
          }
          // Resolves the Location header against the current URL, so relative redirects work. The
          // result is validated on the next iteration.
          url = new URL(current, location).toExternalForm();
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK) {
          throw new IOException("News HTTP " + status);
        }
        // An unknown length is reported as -1 and passes this check; the streaming check below
        // still enforces the cap.
        if (connection.getContentLength() > RssParser.MAX_BYTES) {
          throw new IOException("News feed too large");
        }
        in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
          int read = in.read(buffer);
          if (read == -1) { break; }
          // The check runs before the write, so the buffer never holds more than MAX_BYTES.
          if (bytes.size() + read > RssParser.MAX_BYTES) {
            throw new IOException("News feed too large");
          }
          if (System.currentTimeMillis() >= deadline) {
            throw new IOException("News refresh timed out");
          }
          bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
      } finally {
        if (in != null) {
          try { in.close(); } catch (IOException ignored) {}
        }
        connection.disconnect();
      }
    }
    throw new IOException("Too many news redirects");
  }
}
