/*
 * Starts an HTTP server on a free loopback port as soon as it is created; a single handler serves
 * every path from the bodies map and logs each request. Tests put bodies before they cause
 * requests, build addresses with url, and close the server in try-with-resources.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test's own web server on loopback: serves the bodies put on it and records each request as
 * "METHOD path" (and its body, when it has one). Unknown paths get 404.
 */
public final class LoopbackServer implements AutoCloseable {

  private final HttpServer server;
  private final Map<String, String> types = new HashMap<String, String>();
  private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
  /**
   * Synchronized because the handler appends from the server's thread while the test reads from
   * its own.
   */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  public final List<byte[]> requestBodies = Collections.synchronizedList(new ArrayList<byte[]>());

  private LoopbackServer() throws IOException {
    // Port 0 lets the system choose a free port, and url reads the real port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // getPath leaves out any query string, so requests that differ only in their query share a
      // body and a log entry.
      String path = exchange.getRequestURI().getPath();
      requests.add(exchange.getRequestMethod() + " " + path);
      // The body is read for every request, so a request without one adds an empty array.
      requestBodies.add(readAll(exchange.getRequestBody()));
      byte[] body = bodies.get(path);
      if (body == null) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      // The exchange is closed on both paths; on the 200 path the response stream has already been
      // closed.
      exchange.close();
    });
    server.start();
  }

  public static LoopbackServer start() throws IOException {
    return new LoopbackServer();
  }

  public LoopbackServer put(String path, String contentType, byte[] body) {
    types.put(path, contentType);
    bodies.put(path, body);
    return this;
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
