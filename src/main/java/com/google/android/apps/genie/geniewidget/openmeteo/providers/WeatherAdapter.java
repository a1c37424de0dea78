package com.google.android.apps.genie.geniewidget.openmeteo.providers;

import android.content.ContentValues;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;

/**
 * Adapter to transform weather related objects to other types
 */
public class WeatherAdapter {

  /**
   * Convert from a WeatherCondition to ContentValues used when adding a row to the
   * content provider
   *
   * @param genieContext the genie context
   * @param forecast the weather condition
   * @param timestamp the time stored with the row
   * @param fakeLocation the fake location stored with the row
   * @param location the weather location stored with the row
   * @return the ContentValues object used as part of a ContentProvider
   */
  public static ContentValues forecastToContentValues(GenieContext genieContext,
      WeatherForecastItem.WeatherCondition forecast, long timestamp, String fakeLocation,
      String location) {
    // The keys from begins through timestamp are always set, even when their values are null.
    ContentValues contentValues = new ContentValues();
    contentValues.put("begins", forecast.getTimestamp());
    contentValues.put("ends", forecast.getEndTimestamp());
    contentValues.put("description", forecast.getDescription());
    contentValues.put("chancePrecipitation", forecast.getProbPrecipitation());
    contentValues.put("wind", forecast.getWind());
    contentValues.put("humidity", forecast.getHumidity());
    contentValues.put("fakeLocation", fakeLocation);
    contentValues.put("location", location);
    contentValues.put("timestamp", timestamp);
    // Optional values are left out of the row rather than stored as 0. A reader can then tell "no
    // temperature" apart from 0 degrees.
    if (forecast.hasTemperature()) {
      contentValues.put("temperature", forecast.getTemperature());
    }
    if (forecast.hasHighTemp()) {
      contentValues.put("highTemperature", forecast.getHighTemp());
    }
    if (forecast.hasLowTemp()) {
      contentValues.put("lowTemperature", forecast.getLowTemp());
    }
    if (forecast.getPointInTime() != null) {
      contentValues.put("pointInTime", forecast.getPointInTime());
    }
    if (forecast.getSunrise() != null) {
      contentValues.put("sunrise", forecast.getSunrise());
    }
    if (forecast.getSunset() != null) {
      contentValues.put("sunset", forecast.getSunset());
    }
    // iconUrl and iconResId are written together and only when a URL exists, so a row has both or
    // neither.
    if (forecast.getImageUrl() != null) {
      String iconUrl = forecast.getImageUrl();
      // The resource id is resolved here once, at the XL size. Rows keep that id even if a smaller
      // icon is drawn later.
      int iconResId = genieContext.getWeatherIconResource(iconUrl,
          MiniWidgetController.IconSize.XL);
      contentValues.put("iconUrl", iconUrl);
      contentValues.put("iconResId", iconResId);
    }
    return contentValues;
  }
}
