/*
 * Checks what happens when a refresh fails with nothing to show: the widget's retry message, a
 * retry that starts only once a network is back, and a single quick retry before falling back to
 * the scheduled update alarm. setUp routes every HTTP and HTTPS request through a local port with
 * no listener, so all network calls fail, and gives the app its own custom topic. tearDown clears
 * those proxy properties again. idleUntil drives the main looper in small steps until a condition
 * holds, and both tests read started services and alarms from Robolectric shadows once the failure
 * has settled.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.UpdateReceiver;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Job 5: a refresh that fails with nothing to show, and its retries. */
@RunWith(RobolectricTestRunner.class)
public class RefreshFailureTest {

  private GenieApplication app;
  private MiniWidgetController controller;

  @Before
  public void setUp() throws Exception {
    app = (GenieApplication) RuntimeEnvironment.getApplication();
    controller = app.getMiniWidgetController();
    // No stand-ins: every request goes to a proxy port that nothing listens on.
    int closedPort;
    // Binding port 0 lets the OS pick a free port; closing the socket at the end of the block
    // leaves that port with no listener, so connections are refused at once instead of timing out.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // The http properties cover only plain HTTP, so the https pair is needed too, or secure
    // requests would bypass the dead proxy.
    for (String scheme : new String[] {"http", "https"}) {
      System.setProperty(scheme + ".proxyHost", "127.0.0.1");
      System.setProperty(scheme + ".proxyPort", Integer.toString(closedPort));
    }
    // A feed of its own: a failed feed is paused for 5 minutes in this JVM, for other tests too.
    GenieApplication.getPrefs().edit()
        .putString(app.getString(R.string.pref_key_news_topics), "")
        .putString(app.getString(R.string.pref_key_custom_topics), "refresh failure test").commit();
  }

  @After
  public void tearDown() {
    // Later tests in the same JVM would otherwise inherit the dead proxy and every request of
    // theirs would fail.
    for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost",
        "https.proxyPort"}) {
      System.clearProperty(key);
    }
  }

  /** Runs the main thread, but not the services it starts, until the condition holds. */
  private static void idleUntil(BooleanSupplier condition) throws Exception {
    // Each pass sleeps 20 ms so background threads can progress, then idles the main looper to run
    // what they posted; the assert fails the test once 60 s have gone by.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void offlineFailureShowsRetryAndRetriesWhenConnected() throws Exception {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // A null active network makes the device report no connectivity, so the first refresh fails as
    // offline.
    shadowOf(cm).setActiveNetworkInfo(null);
    int id = AndroidHost.placeWidget();
    AndroidHost.runServices();
    idleUntil(() -> !controller.isRequestInFlight()
        && app.getMiniWidgetModel().getState() == MiniWidgetModel.LoadState.FAILED);
    // The extra idle runs the widget update posted by the switch to FAILED before the views are
    // read.
    shadowOf(Looper.getMainLooper()).idle();

    View widget = AndroidHost.widgetView(id);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.retry).getVisibility());
    assertEquals("Couldn't load news and weather. | Retry", AndroidHost.text(widget));

    // This first connectivity broadcast arrives while still offline, so no retry service may start
    // yet.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).peekNextStartedService());
    // Once the device reports Wi-Fi as connected, the next broadcast must start
    // GenieRefreshService as retry number 1.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    Intent retry = shadowOf(app).getNextStartedService();
    assertEquals(GenieRefreshService.class.getName(), retry.getComponent().getClassName());
    assertEquals(1, retry.getIntExtra("retryNumber", -1));
  }

  /**
   * Calls requestData directly with the given retry number and waits until the latch reaches zero,
   * which marks the end of that request.
   */
  private void failedRefresh(int retryNumber) throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    GenieRequest req = new GenieRequest();
    req.addTypeFilter(15);
    controller.requestData(req, false, true, false, latch, retryNumber, 0);
    idleUntil(() -> latch.getCount() == 0);
  }

  @Test
  public void retriesOnceThenWaitsForTheScheduledUpdate() throws Exception {
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // A first failure (retry 0) starts exactly one immediate retry, numbered 1, and schedules no
    // alarm.
    failedRefresh(0);
    Intent retry = shadowOf(app).getNextStartedService();
    assertEquals(1, retry.getIntExtra("retryNumber", -1));
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());

    // A failure on retry 1 starts no further service; instead the next alarm carries an intent for
    // UpdateReceiver, so the widget waits for its regular update.
    failedRefresh(1);
    assertNull(shadowOf(app).peekNextStartedService());
    Intent update = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(UpdateReceiver.class.getName(), update.getComponent().getClassName());
  }
}
