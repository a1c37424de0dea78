/*
 * Builds the outgoing request protocol buffer from a GenieRequest, turns the server's reply into
 * DashboardItem objects, and encodes click-log requests. Request building fills a CONFIG
 * sub-message from the request's type filter. It then adds news, location, weather, category and
 * session fields only when their inputs are present. Parsing walks the reply's repeated item field
 * and dispatches on each item's type number to parseWeather or parseNews. It tags every produced
 * item with the serialized log info and the item's index. Every field is addressed by a bare
 * number, so these numbers must match what the server reads and writes.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieLogRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.proto.GenieServiceMessageTypes;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Logger;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Constructs GenieRequest that will be sent as network requests and parses back the GenieResponse
 * from the server into DashboardItem.
 *
 */
public class GenieProtoCodec {

  private final static Logger LOG = Logger.LogFactory.getLogger();

  /**
   * Creates GenieRequest on server instructing that GenieResponse to be delivered should contain the
   * requested information.
   */
  public ProtoBuf createGenieRequestProto(GenieRequest req) {
    ProtoBuf request = new ProtoBuf(GenieServiceMessageTypes.GENIE_REQUEST);

    request.setLong(45, 30000);

    // Add locale to the request.
    Locale locale = Locale.getDefault();
    if (locale != null) {

      // Builds a hyphenated tag from the default locale, e.g. en_US becomes en-US; the country
      // alone goes in its own field.
      String hl = locale.toString().replaceAll("_", "-");
      request.setString(33, hl); // language setting
      request.setString(32, locale.getCountry());
    }

    // hints for server on what to produce
    ProtoBuf config = new ProtoBuf(GenieServiceMessageTypes.CONFIG);

    ArrayList<Integer> types = req.getTypeFilter();

    // Each requested type number becomes a true flag under that same field number in CONFIG; a
    // null or empty filter falls back to the fixed default set instead.
    if (types != null && types.size() != 0) {

      for (int type: types) {
        config.addBool(type, true);
      }
      
    } else {

      // default set of requested sections
      config.addBool(14, true);
      config.addBool(4, true);
      config.addBool(8, true);
    }

    // actual request is in a sub-proto field
    request.addProtoBuf(6, config);

    // check if custom topics exist
    boolean customTopicsExist = req.getCustomTopics() != null && req.getCustomTopics().size() > 0;

    // news configuration is nested under genie request
    if (config.has(15) && (req.getNewsTopics() != null || customTopicsExist) ) {
      // Added only when CONFIG carries flag 15 and there are standard topics or at least one
      // custom topic. The default set has no 15, so without a type filter no news config is sent.
      // A non-null but empty standard list still qualifies.
      request.addProtoBuf(44, buildNewsConfig(req.getNewsTopics(), req.getCustomTopics()));
    }

    // add location information, if available
    GenieLocation loc = req.getLocation();
    if (loc != null) {
      // Latitude and longitude go in fields 1 and 2 of a LOCATION message; without a location the
      // request carries no position at all.
      ProtoBuf locationProto = new ProtoBuf(GenieServiceMessageTypes.LOCATION);
      locationProto.addDouble(1, loc.getLat());
      locationProto.addDouble(2, loc.getLng());

      request.addProtoBuf(1, locationProto);
    }

    // fake location, if set, is passed in the weather configuration
    String fakeLocation = req.getFakeLocation();
    if (fakeLocation != null) {
      ProtoBuf weatherConfig = new ProtoBuf(GenieServiceMessageTypes.WEATHER_CONFIG);
      weatherConfig.setString(6, fakeLocation);
      request.setProtoBuf(43, weatherConfig);
    }

    // restrict to a single category, if requested
    if (req.getCategoryRestrict() != null) {
      request.setString(7, req.getCategoryRestrict());
    }

    // Add the session cookie, if available.
    if (req.getSessionCookie() != null) {
      request.setString(4, req.getSessionCookie());
    }

    return request;
  }

  private ProtoBuf buildNewsConfig(List<NewsTopic> topics, List<NewsTopic> customTopics) {
    ProtoBuf newsConfig = new ProtoBuf(GenieServiceMessageTypes.NEWS_CONFIG);
    // Standard topic keys are appended to repeated field 1 and custom keys to field 2, in list
    // order. A null list is skipped, so if both are null the config holds only field 3.
    newsConfig.setInt(3, 10);

    if (topics != null) {
      for (NewsTopic topic : topics) {
        newsConfig.addString(1, topic.topicKey);
      }
    }

    if (customTopics != null) {
      for (NewsTopic topic : customTopics) {
        newsConfig.addString(2, topic.topicKey);
      }
    }

    return newsConfig;
  }

  /**
   * Unpacks a GenieResponse from the server into individual DashboardItem.
   */
  public List<DashboardItem> parseGenieResponse(GenieRequest req, ProtoBuf protoBuf) {
    List<DashboardItem> result = new ArrayList<DashboardItem>();

    // Log info is serialized once, and the same bytes are shared by every item. If serialization
    // throws, eventId stays null and every item gets null log info.
    ProtoBuf logInfo = protoBuf.getProtoBuf(2);

    byte[] eventId = null;
    if (logInfo != null) {
      try {
        eventId = logInfo.toByteArray();
      } catch (IOException e) {
        // Ignore and don't send logs, then.
      }
    }

    DashboardItem rtn = null;

    for (int i = 0; i < protoBuf.getCount(1); i++) {
      ProtoBuf genieItem = protoBuf.getProtoBuf(1, i);

      // Only item types 16 and 15 produce results; any other type is skipped without error. The
      // index i counts all items, skipped ones included, so an item's log index can differ from
      // its position in result. For example, items of types 7 and 16 give one weather item at
      // result index 0 with log index 1.
      switch (genieItem.getInt(1)) {
      case 16:
        rtn = parseWeather(req.getLocation(), req.getFakeLocation(), genieItem.getProtoBuf(16));
        result.add(rtn);
        break;
      case 15:
        rtn = parseNews(genieItem.getProtoBuf(15));
        result.add(rtn);
        break;
      }

      if (rtn != null) {
        rtn.setLogInfo(eventId, i);
      }

      // Reset so that a skipped item on the next pass does not tag the previous item again.
      rtn = null;
    }
    return result;
  }

  private DashboardItem parseWeather(GenieLocation loc, String fakeLocation, ProtoBuf protoBuf) {
    String cityName = protoBuf.getString(1);
    // If we didn't get a fake location, and we have a geocoded city for the user's location,
    // then use that city name. Otherwise, continue to use the city name from the server.
    if (loc != null && (fakeLocation == null || fakeLocation.length() == 0)) {
      String geocodedCityName = loc.getGeocodedCity();
      if (geocodedCityName != null) {
        cityName = geocodedCityName;
      }
    }
    // Whether the name is from the geocoder or the server, a null name becomes the empty string,
    // so WeatherForecastItem never receives null.
    if (cityName == null) {
      cityName = "";
    }

    WeatherForecastItem rtn = new WeatherForecastItem(cityName);
    ProtoBuf condition = protoBuf.getProtoBuf(2);
    if (condition != null) {
      WeatherCondition currentCondition = buildCondition(condition);
      rtn.setCurrentCondition(currentCondition);
    }

    // Daily forecasts are read by count alone, so a count of zero adds none; hourly points below
    // are read only when field 4 is present.
    int forecasts = protoBuf.getCount(3);

    for (int i = 0; i < forecasts; i++) {
      WeatherCondition forecastCondition = buildCondition(protoBuf.getProtoBuf(3, i));
      rtn.addForecast(forecastCondition);
    }

    if (protoBuf.has(4)) {
      // There are also hourly forecasts!
      int hourly = protoBuf.getCount(4);
      for (int i = 0; i < hourly; i++) {
        WeatherCondition forecastCondition = buildCondition(protoBuf.getProtoBuf(4, i));
        rtn.addHourlyDatapoint(forecastCondition);
      }
    }

    return rtn;
  }

  /**
   * Builds WeatherCondition out of protobuf; missing temperatures become -999.
   */
  private WeatherCondition buildCondition(ProtoBuf condition) {
    String imageUrl = condition.getString(4);
    // Fields 6, 7 and 8 are read only when present, and -999 takes their place otherwise. A
    // condition without field 7 therefore gets -999 in that argument. The string and long fields
    // are passed on as the ProtoBuf returns them.
    WeatherCondition c =
        new WeatherCondition(condition.getLong(1), condition.getLong(14),
            condition.getString(2), condition.getString(3), imageUrl,
            condition.has(6) ? condition.getInt(6) : -999,
            condition.has(7) ? condition.getInt(7) : -999, condition
                .has(8) ? condition.getInt(8) : -999, condition
                .getString(9), condition.getString(10), condition.getString(12), condition
                .getString(13));

    // Precipitation probability is set only when field 15 is present; otherwise WeatherCondition
    // keeps whatever value it holds by default.
    if (condition.has(15)) {
      c.setProbPrecipitation(condition.getInt(15));
    }

    return c;
  }

  private DashboardItem parseNews(ProtoBuf protoBuf) {
    String topicId = protoBuf.getString(7);
    String category = protoBuf.getString(8);
    String title = protoBuf.getString(1);
    String url = protoBuf.getString(2);
    String thumbnailUrl = protoBuf.getString(10);
    long date = protoBuf.getLong(6);
    String source = protoBuf.getString(11);
    String guid = protoBuf.getString(4);
    String desc = protoBuf.getString(9);

    // The constructor takes source before date, unlike the order the fields are read above, so
    // keep the argument order when editing.
    return new NewsItem(topicId, category, title, url, thumbnailUrl, source, date,
        guid, desc);
  }

  public ProtoBuf encodeLogRequest(GenieLogRequest req) {
    
    ProtoBuf proto = new ProtoBuf(GenieServiceMessageTypes.GENIE_LOG_REQUEST);
    ProtoBuf eventId = new ProtoBuf(GenieServiceMessageTypes.EVENT_ID);
    
    // Returns null in two cases: no event id, or bytes that fail to parse as an EVENT_ID message,
    // which is also logged. Callers must handle a null result.
    if (req.getEventId() == null) {
      proto = null;
    } else {
      try {
        eventId.parse(req.getEventId());
      } catch (IOException e) {
        LOG.w("Genie", "Exception parsing event id: " + e);
        return null;
      }
      proto.setProtoBuf(2, eventId);
      proto.setInt(5, req.getIdx());
      proto.setInt(4, req.getClickType());
      proto.setInt(3, req.getSearchAction());
    }
    return proto;
  }
}
