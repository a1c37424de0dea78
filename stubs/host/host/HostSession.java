/*
 * One session of the app as Android would run it, with Robolectric as the host, written for this
 * project and started by Start: the application starts, a widget is placed and updated, the
 * refresh runs against the web stand-ins, then the news screen (from a story and from the weather)
 * and the settings open. It prints what each shows and writes a PNG of each to target/start/.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.activities.NewsActivity;
import com.google.android.apps.genie.geniewidget.openmeteo.activities.SettingsActivity;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.news.NewsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostSession {

  private static final File OUT = new File("target/start");

  @Test
  public void run() throws Exception {
    GenieApplication app = (GenieApplication) AndroidHost.app();
    WebStandIns web = WebStandIns.start();
    String city = System.getProperty("start.prefer-location");
    if (city != null) {
      GenieApplication.getPrefs().edit()
          .putBoolean(app.getString(R.string.pref_key_use_my_location), false)
          .putString(app.getString(R.string.pref_key_prefer_location), city).commit();
    } else {
      // The device lets the app use its location, and knows where it is: the IP stand-in's place.
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
      String[] ip = WebStandIns.ipLocation.split(",");
      Location here = new Location(LocationManager.NETWORK_PROVIDER);
      here.setLatitude(Double.parseDouble(ip[0]));
      here.setLongitude(Double.parseDouble(ip[1]));
      here.setTime(System.currentTimeMillis());
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
          .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    try {
      MiniWidgetModel model = app.getMiniWidgetModel();
      int id = AndroidHost.placeWidget();
      System.out.println("Widget placed (" + model.getState() + "): "
          + AndroidHost.text(AndroidHost.widgetView(id)));
      AndroidHost.runUntil(() -> !app.getMiniWidgetController().isRequestInFlight()
          && (model.getState() == MiniWidgetModel.LoadState.READY
              || model.getState() == MiniWidgetModel.LoadState.FAILED), 120000);

      System.out.println("\nWidget after the refresh (" + model.getState() + "): "
          + AndroidHost.text(AndroidHost.widgetView(id)));
      WeatherForecastItem weather = model.getWeatherForecast();
      System.out.println("  weather: " + (weather == null ? "unavailable"
          : weather.getLocation() + ", " + weather.getCurrentCondition(System.currentTimeMillis())
              + ", " + weather.getCurrentCondition(System.currentTimeMillis()).getTemperature()
              + " C"));
      List<NewsItem> headlines = model.getNewsStories(20);
      System.out.println("  headlines in the flipper (" + headlines.size() + "):");
      for (NewsItem story : headlines) {
        System.out.println("    [" + story.getCategoryTitle() + "] " + story.getTitle() + " ("
            + story.getSource() + ")");
      }
      System.out.println("  news status: "
          + GenieApplication.getPrefs().getString(NewsConfig.STATUS, ""));
      AndroidHost.png(AndroidHost.widgetView(id), 720, 0, new File(OUT, "widget.png"));

      Intent story = MiniWidgetProvider.buildStoryIntent(app,
          headlines.isEmpty() ? null : headlines.get(0));
      Activity news = Robolectric.buildActivity(NewsActivity.class, story).setup().get();
      show("News screen, opened from the widget's first story", news, "news.png");
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("  story dialog: "
            + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.dismiss();
      }

      Intent weatherTap = new Intent(app, NewsActivity.class)
          .setData(Uri.parse("com.google.android.apps.genie.geniewidget.openmeteo.weather#0"));
      show("News screen, opened from the widget's weather",
          Robolectric.buildActivity(NewsActivity.class, weatherTap).setup().get(), "weather.png");

      show("Settings", Robolectric.buildActivity(SettingsActivity.class).setup().get(),
          "settings.png");
    } finally {
      web.close();
    }
    System.out.println("\nPNGs written to " + OUT.getAbsolutePath());
  }

  private static void show(String title, Activity activity, String png) throws Exception {
    android.view.View root = activity.getWindow().getDecorView();
    System.out.println("\n" + title + ": " + AndroidHost.text(root));
    AndroidHost.png(root, 720, 1280, new File(OUT, png));
  }
}
