/*
 * Tests MASFConnection against a LoopbackServer that serves one icon. getUrl fetches the icon with
 * the cache allowed and answers through a NetworkCallback on the thread that made the connection;
 * a second cached request is answered during the call, with no new server request; and a missing
 * path ends in failure. logClick with a request that has no event id must send nothing, which is
 * checked by routing HTTP through the loopback server as a proxy and counting its requests.
 * awaitRequests joins the threads named MobileServiceMux, so request counts are read only after
 * the sends finish.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.LoopbackServer;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;

/** MASFConnection on the MASF client: fetching images, and the click log. */
@RunWith(RobolectricTestRunner.class)
public class MASFConnectionTest {

  /**
   * Served at /icon.png and compared byte for byte with what the callback receives.
   */
  private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 9};

  private LoopbackServer server;
  private MASFConnection connection;

  @Before
  public void setUp() throws IOException {
    server = LoopbackServer.start().put("/icon.png", "image/png", ICON);
    connection = new MASFConnection(RuntimeEnvironment.getApplication());
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void getUrlFetchesKeepsCachedIconsAndReportsMissingOnes() throws Exception {
    Answer first = new Answer();
    // true allows the cache, so the fetched icon is kept for the second request.
    connection.getUrl(server.url("/icon.png"), 60000, true, first);
    assertTrue(AndroidHost.runUntil(() -> first.data != null, 10000));
    assertArrayEquals(ICON, first.data);
    // Handed over on the UI thread, where the connection was made.
    assertEquals(Thread.currentThread(), first.thread);
    // Waits for the first fetch's thread to finish before the server's request count is read
    // below.
    awaitRequests();

    // Asked again with the cache, it answers at once from the cache.
    Answer second = new Answer();
    connection.getUrl(server.url("/icon.png"), 60000, true, second);
    // There is no wait before this check: the cached answer is delivered during the getUrl call.
    assertArrayEquals(ICON, second.data);
    // Still one request, so the second answer came from the cache.
    assertEquals(1, server.requests.size());

    Answer missing = new Answer();
    // The cache is off for this request, so the failure comes from the server's answer.
    connection.getUrl(server.url("/missing.png"), 60000, false, missing);
    assertTrue(AndroidHost.runUntil(() -> missing.error != null, 10000));
    assertNull(missing.data);
  }

  @Test
  public void logClickSendsNothingForAStoryWithoutEventId() throws Exception {
    // The click log goes to GConfig.MASF_URL on localhost: route it to the server as a proxy.
    System.setProperty("http.proxyHost", "127.0.0.1");
    // The proxy port is taken from the server's own URL, and nonProxyHosts is cleared so requests
    // to localhost also go through the proxy.
    System.setProperty("http.proxyPort", String.valueOf(new URL(server.url("/")).getPort()));
    System.setProperty("http.nonProxyHosts", "");
    try {
      // A null event id, the case in which nothing may be sent.
      connection.logClick(new GenieLogRequest(null, 0, 1));
      awaitRequests();
    } finally {
      // Cleared in finally, so later tests in the same JVM connect directly even when this one
      // fails.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("http.nonProxyHosts");
    }
    assertEquals(0, server.requests.size());
  }

  /** Waits until the requests sent so far are done (MobileServiceMux sends each on a thread). */
  private static void awaitRequests() throws InterruptedException {
    // Threads are found by name among all live threads; each join gives up after 10000 ms, so a
    // stuck thread cannot hang the test.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("MobileServiceMux")) {
        thread.join(10000);
      }
    }
  }

  private static class Answer implements NetworkCallback<String, byte[]> {
    /**
     * volatile because the callback can write these fields on another thread while the test thread
     * polls them.
     */
    volatile byte[] data;
    volatile Exception error;
    volatile Thread thread;

    @Override
    public void success(String url, byte[] bytes) {
      data = bytes;
      thread = Thread.currentThread();
    }

    @Override
    public void failure(Exception e) {
      error = e;
    }

    @Override
    public void progress(int percentage) {
    }
  }
}
