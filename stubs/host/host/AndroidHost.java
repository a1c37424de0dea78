/*
 * Stand-in for the parts of the Android host that Robolectric leaves to its caller, written for
 * this project: it runs the main thread's queue and the services that the app starts, places
 * widgets as a launcher would, and reads what a view shows (its text, or a PNG of it).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AndroidHost {

  private static final List<Service> running = new ArrayList<Service>();
  private static Application owner;
  private static int startId;

  private AndroidHost() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the services that the app asked for, as Android would. */
  public static void runServices() {
    if (owner != app()) {
      running.clear();
      owner = app();
    }
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      try {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each started intent builds and creates a new service instance and numbers it from one
        // counter shared by all services, and no service here is ever destroyed. Android instead
        // reuses a running instance of the same service, calls only its onStartCommand, and counts
        // start ids for each service separately.
        Service service = Robolectric.buildService(type, intent).create().get();
        running.add(service);
        service.onStartCommand(intent, 0, ++startId);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Runs the main thread and the started services until the condition holds.
   *
   * @return whether it held within the time
   */
  public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      runServices();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /** Runs until every started service has finished its work and stopped. */
  public static boolean settle(long timeoutMillis) {
    return runUntil(() -> {
      for (Service service : running) {
        if (!shadowOf(service).isStoppedBySelf()) {
          return false;
        }
      }
      return shadowOf(app()).peekNextStartedService() == null
          && shadowOf(Looper.getMainLooper()).isIdle();
    }, timeoutMillis);
  }

  /** Places a widget as a launcher does; Robolectric sends the provider the system's update. */
  public static int placeWidget() {
    int id = shadowOf(AppWidgetManager.getInstance(app()))
        .createWidget(MiniWidgetProvider.class, R.layout.miniwidget);
    shadowOf(Looper.getMainLooper()).idle();
    return id;
  }

  public static View widgetView(int id) {
    return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
  }

  /** The text that the view's visible TextViews show, in layout order, joined by " | ". */
  public static String text(View view) {
    StringBuilder out = new StringBuilder();
    collect(view, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        out.append(out.length() == 0 ? "" : " | ").append(text);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }

  /** Draws the view at the given size (a height of 0 takes what it needs) into a PNG file. */
  public static void png(View view, int widthPx, int heightPx, File file) throws IOException {
    view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(heightPx,
            heightPx == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
    int height = Math.max(1, view.getMeasuredHeight());
    view.layout(0, 0, widthPx, height);
    Bitmap bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF505860);
    view.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } finally {
      out.close();
    }
  }
}
