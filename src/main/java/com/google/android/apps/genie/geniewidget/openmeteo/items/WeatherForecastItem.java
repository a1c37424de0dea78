/*
 * Holds one location's weather as a current condition plus daily forecasts and hourly slices, each
 * a WeatherCondition covering a time span. Callers fill it through setCurrentCondition,
 * addForecast and addHourlyDatapoint, and then call getCurrentCondition(now). That method picks
 * the condition for a moment, trying a covering hourly slice first, then the current condition,
 * then a covering daily forecast. The lookup changes the stored objects: it copies sunrise, sunset
 * and missing highs and lows into a matching slice, and may fill an empty current description from
 * the first hourly slice.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.items;

import java.util.ArrayList;
import java.util.List;

public class WeatherForecastItem extends DashboardItem {

  /**
   * A condition valid from timestamp to endTimestamp, where -999 in a temperature means missing.
   * Description, image, high, low, sunrise, sunset and precipitation stay settable so they can be
   * filled in after construction.
   */
  public static class WeatherCondition {

    private final long timestamp;
    private final long endTimestamp;
    private final String pointInTime;
    private String description;
    private String imageUrl;
    private final int temperature;
    private int highTemp;
    private int lowTemp;
    private final String wind;
    private final String humidity;
    private String sunrise;
    private String sunset;
    /**
     * Not a constructor argument; it stays 0 until setProbPrecipitation is called.
     */
    private int probPrecipitation;

    public WeatherCondition(long ts, long tsEnd, String pit, String desc,
        String img, int temp, int high, int low, String wind, String humidity,
        String sunrise, String sunset) {
      this.timestamp = ts;
      this.endTimestamp = tsEnd;
      this.pointInTime = pit;
      this.description = desc;
      this.imageUrl = img;
      this.temperature = temp;
      this.highTemp = high;
      this.lowTemp = low;
      this.wind = wind;
      this.humidity = humidity;
      this.sunrise = sunrise;
      this.sunset = sunset;
        }

    public int getProbPrecipitation() {
      return this.probPrecipitation;
    }

    public void setProbPrecipitation(int p) {
      this.probPrecipitation = p;
    }

    public long getTimestamp() {
      return timestamp;
        }

    public long getEndTimestamp() {
      return endTimestamp;
        }

    public String getPointInTime() {
      return pointInTime;
        }

    public String getDescription() {
      return description;
        }

    public String getImageUrl() {
      return imageUrl;
        }

    public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
        }

    public void setDescription(String desc) {
      this.description = desc;
        }

    public int getTemperature() {
      return temperature;
        }

    public int getHighTemp() {
      return highTemp;
        }

    public int getLowTemp() {
      return lowTemp;
        }

    public void setHighTemp(int temp) {
      this.highTemp = temp;
        }

    public void setLowTemp(int temp) {
      this.lowTemp = temp;
        }

    // A value of -999 marks a missing temperature field.

    public boolean hasTemperature() {
      return this.temperature != -999;
        }
    public boolean hasHighTemp() {
      return this.highTemp != -999;
        }
    public boolean hasLowTemp() {
      return this.lowTemp != -999;
        }

    public String getWind() {
      return wind;
        }

    public String getHumidity() {
      return humidity;
        }

    public String getSunrise() {
      return sunrise;
        }

    public void setSunrise(String s) {
      this.sunrise = s;
        }

    public String getSunset() {
      return sunset;
        }

    public void setSunset(String s) {
      this.sunset = s;
        }

    @Override
    public String toString() {
      return getDescription();
        }
    }

  private final String location;

  private WeatherCondition current;
  /**
   * Both lists keep insertion order, and that order decides which covering entry wins a lookup.
   * The getters return these same lists, not copies.
   */
  private ArrayList<WeatherCondition> forecasts = new ArrayList<WeatherCondition>();
  private ArrayList<WeatherCondition> hourlyData = new ArrayList<WeatherCondition>();

  public WeatherForecastItem(String location) {
    super(ItemType.WEATHER_FORECAST);
    this.location = location;
    }

  public String getLocation() {
    return location;
    }

  /**
   * Requires setCurrentCondition to have been called, because current is dereferenced whenever a
   * slice matches or the search falls through. Span bounds are inclusive at both ends: with a
   * slice from 1000 to 2000, now = 2000 still matches. Slices are tried in list order and the
   * first match wins.
   */
  public WeatherCondition getCurrentCondition(long now) {
    // If we find a matching slice for now in the hourly forecast, use that.

    for (WeatherCondition slice : hourlyData) {
      if (slice.getTimestamp() <= now && slice.getEndTimestamp() >= now) {
        // Extract some information from current condition that may be missing in the slice.
        slice.setSunrise(current.getSunrise());
        slice.setSunset(current.getSunset());
        // -999 marks a missing high or low, so only absent values are taken from current.
        if (!slice.hasHighTemp()) slice.setHighTemp(current.getHighTemp());
        if (!slice.hasLowTemp()) slice.setLowTemp(current.getLowTemp());
        return slice;
      }
    }

    // If the current condition has no description, apply the description and image
    // of the first hour from the forecast.

    if (current.getDescription() == null  || current.getDescription().length() == 0) {
      // Only the first hourly slice is consulted, whatever its time span. Its image is copied
      // along with the description, even when the image is null.
      WeatherCondition firstHour = hourlyData.isEmpty() ? null : hourlyData.get(0);
      if (firstHour != null && firstHour.description != null) {
        current.setDescription(firstHour.description);
        current.setImageUrl(firstHour.getImageUrl());
      }
    }

    if (current.getTimestamp() <= now && current.getEndTimestamp() >= now) {
      return current;
    } else {
      // Otherwise look for a matching daily forecast.
      for (WeatherCondition cond : forecasts) {
        if (cond.getTimestamp() <= now && cond.getEndTimestamp() >= now) {
          return cond;
        }
      }
      // When nothing covers now, the current condition is still returned rather than null.
      return current;
    }
  }

  public void setCurrentCondition(WeatherCondition current) {
    this.current = current;
    }

  public List<WeatherCondition> getForecasts() {
    return forecasts;
  }

  public List<WeatherCondition> getHourlyData() {
    return hourlyData;
    }

  public void addHourlyDatapoint(WeatherCondition cond) {
    hourlyData.add(cond);
  }

  public void addForecast(WeatherCondition day) {
    forecasts.add(day);
    }

  @Override
  public String toString() {
    return "WEATHER: " + current;
    }
}
