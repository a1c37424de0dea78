/*
 * Fetches weather from Open-Meteo and turns it into a single WeatherForecastItem for a
 * MiniWidgetController. refresh wraps buildItem and reports through omSuccess or omFailure.
 * buildItem first settles coordinates and a display name, by geocoding a named place, by using the
 * request's location, or by approximating from the public IP. It then makes one forecast request
 * and maps the current, hourly and daily series into WeatherCondition objects through buildCond.
 * Every network call goes through httpGet and blocks the calling thread.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.openmeteo;

import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GeniePayload;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OMUtil {

  // Open-Meteo weather codes; DESCS, DAYICONS and NIGHTICONS share this indexing.
  private static final int[] CODES = new int[] {
      0,1,2,3,
      45,48,
      51,53,55,56,57,
      61,63,65,66,67,
      71,73,75,77,
      80,81,82,85,86,
      95,96,99 };
  /**
   * To add a code, put an entry at the same position here and in both icon arrays; otherwise
   * buildCond shows the wrong text or throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] DESCS = new String[] {
      "Sunny","Mainly Clear","Partly Cloudy","Overcast",
      "Fog","Depositing Rime Fog",
      "Light Drizzle","Drizzle","Dense Drizzle","Light Freezing Drizzle","Freezing Drizzle",
      "Slight Rain","Moderate Rain","Heavy Rain","Light Freezing Rain","Heavy Freezing Rain",
      "Slight Snow","Moderate Snow","Heavy Snow","Snow Grains",
      "Slight Rain Showers","Moderate Rain Showers","Violent Rain Showers",
      "Slight Snow Showers","Heavy Snow Showers",
      "Thunderstorm","Thunderstorm with Slight Hail","Thunderstorm with Heavy Hail"
  };
  // Icon resource names per code: day glyph and night glyph.
  private static final String[] DAYICONS = new String[] {
      "ic_weather_sunny",          // Sunny
      "ic_weather_clear_day",      // Mainly Clear
      "ic_weather_partly_cloudy",  // Partly Cloudy
      "ic_weather_cloudy",         // Overcast
      "ic_weather_fog",            // Fog
      "ic_weather_fog",            // Depositing Rime Fog
      "ic_weather_chance_of_rain", // Light Drizzle
      "ic_weather_chance_of_rain", // Drizzle
      "ic_weather_chance_of_rain", // Dense Drizzle
      "ic_weather_chance_of_rain", // Light Freezing Drizzle
      "ic_weather_chance_of_rain", // Freezing Drizzle
      "ic_weather_rain_day",       // Slight Rain
      "ic_weather_rain_day",       // Moderate Rain
      "ic_weather_heavy_rain",     // Heavy Rain
      "ic_weather_icy_sleet",      // Light Freezing Rain
      "ic_weather_icy_sleet",      // Heavy Freezing Rain
      "ic_weather_snow",           // Slight Snow
      "ic_weather_snow",           // Moderate Snow
      "ic_weather_snow",           // Heavy Snow
      "ic_weather_snow",           // Snow Grains
      "ic_weather_chance_of_rain", // Slight Rain Showers
      "ic_weather_chance_of_rain", // Moderate Rain Showers
      "ic_weather_heavy_rain",     // Violent Rain Showers
      "ic_weather_chance_snow",    // Slight Snow Showers
      "ic_weather_chance_snow",    // Heavy Snow Showers
      "ic_weather_thunderstorm",   // Thunderstorm
      "ic_weather_thunderstorm",   // Thunderstorm with Slight Hail
      "ic_weather_thunderstorm"    // Thunderstorm with Heavy Hail
  };
  /**
   * buildCond uses this array instead of DAYICONS when isDay is false; codes with no night glyph
   * repeat the day name, e.g. Overcast is ic_weather_cloudy in both.
   */
  private static final String[] NIGHTICONS = new String[] {
      "ic_weather_clear_night",    // Sunny
      "ic_weather_clear_night",    // Mainly Clear
      "ic_weather_partly_cloudy",  // Partly Cloudy
      "ic_weather_cloudy",         // Overcast
      "ic_weather_fog",            // Fog
      "ic_weather_fog",            // Depositing Rime Fog
      "ic_weather_chance_of_rain_night", // Light Drizzle
      "ic_weather_chance_of_rain_night", // Drizzle
      "ic_weather_chance_of_rain_night", // Dense Drizzle
      "ic_weather_chance_of_rain_night", // Light Freezing Drizzle
      "ic_weather_chance_of_rain_night", // Freezing Drizzle
      "ic_weather_rain_night",     // Slight Rain
      "ic_weather_rain_night",     // Moderate Rain
      "ic_weather_heavy_rain",     // Heavy Rain
      "ic_weather_icy_sleet",      // Light Freezing Rain
      "ic_weather_icy_sleet",      // Heavy Freezing Rain
      "ic_weather_snow",           // Slight Snow
      "ic_weather_snow",           // Moderate Snow
      "ic_weather_snow",           // Heavy Snow
      "ic_weather_snow",           // Snow Grains
      "ic_weather_chance_of_rain_night", // Slight Rain Showers
      "ic_weather_chance_of_rain_night", // Moderate Rain Showers
      "ic_weather_heavy_rain",     // Violent Rain Showers
      "ic_weather_chance_snow",    // Slight Snow Showers
      "ic_weather_chance_snow",    // Heavy Snow Showers
      "ic_weather_thunderstorm",   // Thunderstorm
      "ic_weather_thunderstorm",   // Thunderstorm with Slight Hail
      "ic_weather_thunderstorm"    // Thunderstorm with Heavy Hail
  };
  private static final String[] DIRS = new String[] {
      "N","NNE","NE","ENE","E","ESE","SE","SSE",
      "S","SSW","SW","WSW","W","WNW","NW","NNW"
  };

  /**
   * The class holds static helpers only, and the private constructor prevents instances.
   */
  private OMUtil() {}

  /** Builds the OM item and delivers omSuccess(); failures delivered to omFailure(). */
  public static void refresh(MiniWidgetController controller, GenieRequest req) {
    // The catch takes Throwable, so Errors and runtime exceptions from networking or JSON parsing
    // also reach omFailure. omSuccess is called inside the try, so an exception it throws also
    // leads to omFailure for the same request.
    try {
      WeatherForecastItem item = buildItem(req);
      long now = System.currentTimeMillis();
      List<DashboardItem> items = new ArrayList<DashboardItem>(1);
      items.add(item);
      // The payload always holds exactly one item and is stamped with the time the build finished.
      GeniePayload payload = new GeniePayload(items, false, now);
      Log.d("GenieOM", "success: weather built for " + item.getLocation());
      controller.omSuccess(req, payload);
    } catch (Throwable t) {
      Log.d("GenieOM", "refresh failed: " + t, t);
      // omFailure takes an Exception, so any other Throwable is wrapped in a new Exception whose
      // message is its toString.
      Exception e = (t instanceof Exception) ? (Exception) t : new Exception(String.valueOf(t));
      controller.omFailure(req, e);
    }
  }

  /** Fetches forecast + resolves location + assembles WeatherForecastItem. */
  public static WeatherForecastItem buildItem(GenieRequest req) throws Exception {
    double lat, lon;
    String locName;

    // Location is chosen in priority order: a non-empty fake location is geocoded by name, else
    // the request's GenieLocation is used, else the public IP is looked up. Every branch sets lat,
    // lon and locName or throws.
    String fake = req.getFakeLocation();
    if (fake != null && fake.length() > 0) {
      // Only the first geocoding match is used. A response without a results array throws from
      // getJSONArray, and an empty array throws the explicit city-not-found error.
      JSONObject geocode = new JSONObject(text(httpGet(cityUrl(fake))));
      JSONArray results = geocode.getJSONArray("results");
      if (results.length() == 0) {
        throw new Exception("City not found: " + fake);
      }
      JSONObject first = results.getJSONObject(0);
      lat = first.getDouble("latitude");
      lon = first.getDouble("longitude");
      String name = first.getString("name");
      String admin = first.optString("admin1", "");
      // The label is "name, admin1" when the region is present, else just the name.
      locName = admin.length() > 0 ? (name + ", " + admin) : name;
    } else {
      GenieLocation loc = req.getLocation();
      if (loc != null) {
        lat = loc.getLat();
        lon = loc.getLng();
        // ipCityName returns null unless the IP position is near these coordinates. The fallback
        // label is then rounded coordinates, e.g. lat 51.51 and lon -0.13 give "GPS 52,0".
        locName = ipCityName(lat, lon);
        if (locName == null) {
          locName = "GPS " + Math.round(lat) + "," + Math.round(lon);
        }
      } else {
        // No location in the request: derive approximate location from public IP (no key).
        double[] ll = ipLocation();
        // ipLocation returns null on any failure, so without a request location the build can only
        // go on after a successful IP lookup.
        if (ll == null) {
          throw new Exception("No location available (GPS and IP geolocation both failed)");
        }
        lat = ll[0];
        lon = ll[1];
        // The same IP service is queried again for a name; because ll came from it, the proximity
        // check passes unless the second lookup reports a different position.
        locName = ipCityName(lat, lon);
        if (locName == null) {
          locName = "GPS " + Math.round(lat) + "," + Math.round(lon);
        }
      }
    }
    long now = System.currentTimeMillis();

    // One request covers the current weather, the hourly series and the daily series, in Celsius
    // and mph. timezone=auto makes all times local to the location.
    StringBuilder u = new StringBuilder();
    u.append("http://api.open-meteo.com/v1/forecast")
        .append("?latitude=").append(Double.toString(lat))
        .append("&longitude=").append(Double.toString(lon))
        .append("&current_weather=true")
        .append("&hourly=temperature_2m,relativehumidity_2m,weathercode,is_day,windspeed_10m,winddirection_10m")
        .append("&daily=weathercode,temperature_2m_max,temperature_2m_min,precipitation_probability_max,windspeed_10m_max,winddirection_10m_dominant,sunrise,sunset")
        .append("&temperature_unit=celsius&windspeed_unit=mph")
        .append("&forecast_days=6&timezone=auto");
    JSONObject root = new JSONObject(text(httpGet(u.toString())));

    // timezone=auto => the series start at the location's local midnight; this
    // offset is used to find that midnight in UTC millis.
    long utcOffsetMillis = root.optLong("utc_offset_seconds", 0L) * 1000L;

    // A missing current_weather gives a descriptive exception here, while a missing hourly or
    // daily object throws JSONException; both end in omFailure through refresh.
    JSONObject cur = root.optJSONObject("current_weather");
    if (cur == null) throw new Exception("Open-Meteo returned no current weather");
    JSONObject hourly = root.getJSONObject("hourly");
    JSONObject daily = root.getJSONObject("daily");

    WeatherForecastItem item = new WeatherForecastItem(locName);

    // A missing weathercode defaults to 3, which is Overcast in the tables, and a missing is_day
    // defaults to daytime. The current condition covers the span from now to three hours ahead.
    int curCode = cur.optInt("weathercode", 3);
    boolean curIsDay = cur.optLong("is_day", 1L) == 1L;
    WeatherForecastItem.WeatherCondition current = buildCond(
        now, now + 3L * 3600L * 1000L, curCode, curIsDay,
        cur.optDouble("temperature", 0d),
        cur.optDouble("windspeed", 0d),
        cur.optDouble("winddirection", 0d),
        firstHumidity(hourly, dayStart(now, utcOffsetMillis)),
        sunriseOf(daily, 0), sunsetOf(daily, 0));
    item.setCurrentCondition(current);

    JSONArray hCodes = hourly.getJSONArray("weathercode");
    JSONArray hTemps = hourly.getJSONArray("temperature_2m");
    JSONArray hHum = hourly.getJSONArray("relativehumidity_2m");
    JSONArray hIsDay = hourly.getJSONArray("is_day");
    JSONArray hWind = hourly.getJSONArray("windspeed_10m");
    JSONArray hWindDir = hourly.getJSONArray("winddirection_10m");
    long startOfDay = dayStart(now, utcOffsetMillis);
    // nowIdx is the number of whole hours since local midnight, which is the current hour's index
    // in the hourly series because that series starts at today's local midnight.
    int nowIdx = (int) ((now - startOfDay) / (3600L * 1000L));
    if (nowIdx < 0) nowIdx = 0;
    int nTemps = hTemps.length();
    // The window is 10 hours and starts one hour before now. It is clamped at 0, then pulled back
    // so it ends at the series end. E.g. with 144 entries (6 days), nowIdx 14 gives from 13 and to
    // 23; nowIdx 140 gives from 134 and to 144.
    int from = nowIdx - 1; if (from < 0) from = 0;
    if (from > nTemps - 10) from = nTemps - 10;
    int to = from + 10; if (to > nTemps) to = nTemps;
    for (int i = from; i < to; i++) {
      // Each hour's start is computed as startOfDay plus i hours rather than read from the
      // response's time array.
      long tHour = startOfDay + (long) i * 3600L * 1000L;
      // Humidity is rounded to a whole percent and passed as text; hourly points get no sunrise or
      // sunset.
      int h = (int) Math.round(hHum.optDouble(i, 0d));
      item.addHourlyDatapoint(buildCond(
          tHour, tHour + 3600L * 1000L,
          hCodes.optInt(i, 3), hIsDay.optInt(i, 1) == 1,
          hTemps.optDouble(i, 0d),
          hWind.optDouble(i, 0d),
          hWindDir.optDouble(i, 0d),
          Integer.toString(h), null, null));
    }

    JSONArray dTime = daily.getJSONArray("time");
    JSONArray dMax = daily.getJSONArray("temperature_2m_max");
    JSONArray dMin = daily.getJSONArray("temperature_2m_min");
    // Today's high/low on the current condition; failures are ignored.
    try {
      current.setHighTemp((int) Math.round(dMax.optDouble(0, Double.NaN)));
      current.setLowTemp((int) Math.round(dMin.optDouble(0, Double.NaN)));
    } catch (Throwable ignore) { }
    JSONArray dCodes = daily.getJSONArray("weathercode");
    // precipitation_probability_max is optional: without it each day's text is null through
    // probText. The other daily arrays are required and throw if absent. Daily conditions carry
    // this percentage in buildCond's humidity slot.
    JSONArray dPrecip = daily.optJSONArray("precipitation_probability_max");
    JSONArray dWind = daily.getJSONArray("windspeed_10m_max");
    JSONArray dWindDir = daily.getJSONArray("winddirection_10m_dominant");
    // At most six days are built, matching forecast_days=6; fewer time entries give fewer
    // forecasts.
    int days = dTime.length(); if (days > 6) days = 6;
    for (int i = 0; i < days; i++) {
      // Day i spans 24 hours from today's local midnight. Forecasts always use day icons and a NaN
      // temperature, which buildCond stores as -999 before the high and low are set below.
      long dayMillis = startOfDay + (long) i * 86400L * 1000L;

      WeatherForecastItem.WeatherCondition fc = buildCond(
          dayMillis, dayMillis + 86400L * 1000L,
          dCodes.optInt(i, 3), true,
          Double.NaN,
          dWind.optDouble(i, 0d),
          dWindDir.optDouble(i, 0d),
          probText(dPrecip, i), sunriseOf(daily, i), sunsetOf(daily, i));
      fc.setHighTemp((int) Math.round(dMax.optDouble(i, Double.NaN)));
      fc.setLowTemp((int) Math.round(dMin.optDouble(i, Double.NaN)));
      item.addForecast(fc);
    }
    return item;
  }

  /**
   * Maps a weather code to text and an icon name and packs all values into a WeatherCondition.
   * Unknown codes get "Weather" and ic_weather_unknown. The temperature is rounded, or -999 when
   * NaN or at or below -900, e.g. 21.6 gives 22. The two other temperature arguments are always
   * -999, and the third constructor argument is always null.
   */
  private static WeatherForecastItem.WeatherCondition buildCond(
      long start, long end, int code, boolean isDay, double tempC,
      double windMph, double windDegFrom, String humidityPct,
      String sunrise, String sunset) {
    int idx = indexOfCode(code);
    String descText;
    String iconName;
    if (idx < 0) {
      descText = "Weather";
      iconName = "ic_weather_unknown";
    } else {
      descText = DESCS[idx];
      iconName = isDay ? DAYICONS[idx] : NIGHTICONS[idx];
    }
    // The icon reference is the resource name plus the literal text _SIZE.png under a fixed host.
    String url = "http://om-icon.local/" + iconName + "_SIZE.png";
    int temp = (!Double.isNaN(tempC) && tempC > -900d) ? (int) Math.round(tempC) : -999;
    return new WeatherForecastItem.WeatherCondition(
        start, end, null, descText, url,
        temp, -999, -999,
        windText(windMph, windDegFrom),
        humidityPct,
        sunrise, sunset);
  }

  /**
   * Returns the relative humidity for the current hour as whole-percent text, reading the clock
   * again instead of using buildItem's now. The index is clamped to the array, so a late hour uses
   * the last entry. An empty array gives index -1, which optDouble answers with 0, so the result
   * is "0". Any JSON failure gives null.
   */
  private static String firstHumidity(JSONObject hourly, long startOfDay) {
    try {
      JSONArray arr = hourly.getJSONArray("relativehumidity_2m");
      int i = (int) ((System.currentTimeMillis() - startOfDay) / (3600L * 1000L));
      if (i < 0) i = 0;
      if (i > arr.length() - 1) i = arr.length() - 1;
      double h = arr.optDouble(i, 0d);
      return Integer.toString((int) Math.round(h));
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * sunriseOf and sunsetOf read entry i of the daily sunrise or sunset series and return it as
   * H:MM. They return null when the array or entry is missing or the format doesn't parse.
   */
  private static String sunriseOf(JSONObject daily, int i) {
    try {
      JSONArray arr = daily.getJSONArray("sunrise");
      String v = arr.optString(i, null);
      return toHM(v);
    } catch (Throwable t) {
      return null;
    }
  }
  private static String sunsetOf(JSONObject daily, int i) {
    try {
      JSONArray arr = daily.getJSONArray("sunset");
      String v = arr.optString(i, null);
      return toHM(v);
    } catch (Throwable t) {
      return null;
    }
  }
  /**
   * Reads the hour from characters 11-12 and the minutes from 14-15 of a local ISO-8601 date-time,
   * e.g. a value ending T06:05 gives 6:05. Hours are not zero-padded, minutes are. Values shorter
   * than 16 characters, or with non-numeric fields, give null.
   */
  private static String toHM(String datetime) {
    if (datetime == null || datetime.length() < 16) return null;
    try {
      int hh = Integer.parseInt(datetime.substring(11, 13));
      int mm = Integer.parseInt(datetime.substring(14, 16));
      return hh + ":" + (mm < 10 ? "0" : "") + mm;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * The place name is URL-encoded as UTF-8, and only one English-language match is requested, so
   * buildItem sees just the top result.
   */
  private static String cityUrl(String name) throws Exception {
    return "http://geocoding-api.open-meteo.com/v1/search?name="
        + URLEncoder.encode(name, "UTF-8")
        + "&count=1&language=en&format=json";
  }

  /**
   * Approximates lat/lon from the public IP via ip-api.com (no API key,
   * HTTPS-free). Returns {lat, lon} or null on any failure. Used when the
   * request carries no location, so weather can still be shown.
   */
  private static double[] ipLocation() {
    try {
      JSONObject geo = new JSONObject(text(httpGet(
          "http://ip-api.com/json/?fields=status,lat,lon")));
      // A result is returned only when status is success and both coordinates are present; the NaN
      // defaults make missing fields fall through to null.
      if ("success".equals(geo.optString("status", ""))) {
        double lat = geo.optDouble("lat", Double.NaN);
        double lon = geo.optDouble("lon", Double.NaN);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
          return new double[] {lat, lon};
        }
      }
    } catch (Throwable t) {
      Log.d("GenieOM", "ipLocation failed: " + t, t);
    }
    return null;
  }

  /**
   * Reverse-geocodes a coarse city/region name from the public IP, but ONLY
   * when the IP-approximated location is within 0.45 degrees latitude and
   * 0.9 degrees longitude of the supplied coordinate. Otherwise the caller
   * falls back to "GPS lat,lon". Returns null on mismatch or any failure.
   */
  private static String ipCityName(double lat, double lon) {
    try {
      JSONObject geo = new JSONObject(text(httpGet(
          "http://ip-api.com/json/?fields=status,city,regionName,lat,lon")));
      if ("success".equals(geo.optString("status", ""))) {
        // Missing coordinates default to 1000, which is farther from any real latitude or
        // longitude than the tolerances allow, so the check below rejects them.
        double ipLat = geo.optDouble("lat", 1000d);
        double ipLon = geo.optDouble("lon", 1000d);
        // Reject if the IP location is far from the given coordinate.
        if (Math.abs(ipLat - lat) > 0.45d || Math.abs(ipLon - lon) > 0.9d) {
          return null;
        }
        String city = geo.optString("city", "");
        String region = geo.optString("regionName", "");
        if (city.length() == 0) return null; // no city name -> no result
        return region.length() > 0 ? (city + ", " + region) : city;
      }
    } catch (Throwable ignore) {
      // any failure -> fall back to GPS lat,lon (null)
    }
    return null;
  }

  /**
   * Parses the same way as toHM but gives 12-hour text with am/pm: hour 0 becomes 12am and hour 13
   * becomes 1pm, so T13:07 gives 1:07pm.
   */
  private static String ampm(String datetime) {
    if (datetime == null || datetime.length() < 16) return null;
    try {
      int hh = Integer.parseInt(datetime.substring(11, 13));
      int mm = Integer.parseInt(datetime.substring(14, 16));
      int h12 = hh % 12; if (h12 == 0) h12 = 12;
      return h12 + ":" + (mm < 10 ? "0" : "") + mm + (hh < 12 ? "am" : "pm");
    } catch (Throwable t) {
      return null;
    }
  }

  /** UTC epoch millis of local midnight, given the location's UTC offset. */
  private static long dayStart(long nowMillis, long utcOffsetMillis) {
    // The offset is added to get local wall-clock millis, the result is floored to a multiple of
    // 24 hours, and the offset is subtracted again. E.g. with a +2 h offset at 23:00 UTC, local
    // time is 01:00 the next day, so the result is that day's local midnight, 22:00 UTC.
    long day = 86400000L;
    long localMillis = nowMillis + utcOffsetMillis;
    return (localMillis / day) * day - utcOffsetMillis;
  }

  private static String probText(JSONArray precip, int i) {
    // A null array, or a missing or negative entry, gives null; otherwise the value gets a percent
    // sign, e.g. 40 gives 40%.
    if (precip == null) return null;
    int pct = precip.optInt(i, -1);
    if (pct < 0) return null;
    return pct + "%";
  }

  private static String text(byte[] body) throws Exception {
    // The body is decoded as UTF-8, and the platform default charset is used if that decoding
    // throws.
    try { return new String(body, 0, body.length, "UTF-8"); }
    catch (Throwable t) { return new String(body); }
  }

  /**
   * Blocking GET with 15-second connect and read timeouts and caching off. Any status of 300 or
   * above throws an Exception whose message holds the status, the URL and the decoded error body,
   * so callers never parse an error page as JSON. A successful body is read fully into memory.
   */
  private static byte[] httpGet(String url) throws Exception {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(15000);
      c.setRequestMethod("GET");
      c.setUseCaches(false);
      c.setRequestProperty("User-Agent", "GenieOM/1.0 (Android 2.3)");
      c.setRequestProperty("Accept", "application/json,text/*;q=0.1");
      int code = c.getResponseCode();
      if (code >= 300) {
        String errBody = "";
        InputStream es = c.getErrorStream();
        if (es != null) {
          ByteArrayOutputStream errBytes = new ByteArrayOutputStream(4096);
          byte[] errBuf = new byte[4096];
          try {
            for (;;) {
              int m = es.read(errBuf);
              if (m < 0) break;
              errBytes.write(errBuf, 0, m);
            }
          } finally { try { es.close(); } catch (Throwable ig) { /* ignore */ } }
          errBody = new String(errBytes.toByteArray(), 0, errBytes.size(), "UTF-8");
        }
        throw new Exception("HTTP " + code + " for " + url + " :: " + errBody);
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
      byte[] buf = new byte[8192];
      int n;
      try {
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
      } finally {
        try { in.close(); } catch (Throwable ig) { /* ignore */ }
      }
      return bos.toByteArray();
    } finally {
      // disconnect runs on both the success and the exception path, and its own failures are
      // ignored, so they cannot replace the returned bytes or the original exception.
      if (c != null) try { c.disconnect(); } catch (Throwable ig) { /* ignore */ }
    }
  }

  /**
   * Linear search of CODES that returns -1 for any unlisted code, which buildCond treats as
   * unknown.
   */
  private static int indexOfCode(int code) {
    for (int i = 0; i < CODES.length; i++) if (CODES[i] == code) return i;
    return -1;
  }

  // Wind text kept simple: numeric mph only; the direction is not used.
  private static String windText(double mph, double degFrom) {
    // Math.round rounds half up, e.g. 12.5 mph gives "13" and 12.4 gives "12".
    return Long.toString(Math.round(mph));
  }
}
