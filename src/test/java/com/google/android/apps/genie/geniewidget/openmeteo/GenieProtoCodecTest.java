/*
 * Tests the codec in both directions through real bytes. Requests are encoded and then reparsed by
 * wire; responses are built by hand, serialized, reparsed and decoded. The helpers build messages
 * by numeric tag, so each assertion pins a tag layout the codec must keep, and whole messages are
 * compared byte for byte.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

import static com.google.android.apps.genie.geniewidget.openmeteo.proto.GenieServiceMessageTypes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieLogRequest;
import com.google.android.apps.genie.geniewidget.openmeteo.network.GenieRequest;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests and responses of the codec, through the wire format. */
@RunWith(RobolectricTestRunner.class)
public class GenieProtoCodecTest {
  private final GenieProtoCodec codec = new GenieProtoCodec();

  private static ProtoBuf wire(ProtoBuf message, ProtoBufType type) throws Exception {
    ProtoBuf parsed = new ProtoBuf(type);
    // The round trip means the tests read what was actually serialized, not the objects the codec
    // built.
    parsed.parse(message.toByteArray());
    return parsed;
  }

  private static ProtoBuf entry(int kind, ProtoBuf content) {
    ProtoBuf entry = new ProtoBuf(GENIE_ENTRY);
    entry.setInt(1, kind);
    // The kind is both the value of tag 1 and the tag that holds the content; kind 16, for
    // example, puts the weather message under tag 16.
    entry.setProtoBuf(kind, content);
    return entry;
  }

  /** The bytes of a config that asks for the given sections. */
  private static byte[] config(int... sections) throws Exception {
    ProtoBuf config = new ProtoBuf(CONFIG);
    for (int section : sections) {
      // Each section becomes a true bool under its own tag, so config(4, 8, 14) sets tags 4, 8 and
      // 14.
      config.addBool(section, true);
    }
    return config.toByteArray();
  }

  private static ProtoBuf condition(long from, long to, String description) {
    ProtoBuf condition = new ProtoBuf(WEATHER_CONDITION);
    // Begin time goes under tag 1, end time under tag 14 and the description under tag 3.
    condition.setLong(1, from);
    condition.setLong(14, to);
    condition.setString(3, description);
    return condition;
  }

  @Test
  public void requestKeepsFilterTopicsAndLocations() throws Exception {
    GenieRequest req = new GenieRequest();
    req.addTypeFilter(15);
    req.addTypeFilter(16);
    req.setNewsTopics(Arrays.asList(new NewsTopic("h"), new NewsTopic("w")));
    req.setCustomTopics(Arrays.asList(new NewsTopic("mars rover")));
    req.setLocation(new GenieLocation(51.5, -0.125, 10f));
    req.setFakeLocation("Paris");
    ProtoBuf sent = wire(codec.createGenieRequestProto(req), GENIE_REQUEST);

    // The type filters become the sections of the config under tag 6.
    assertArrayEquals(config(15, 16), sent.getProtoBuf(6).toByteArray());
    ProtoBuf news = new ProtoBuf(NEWS_CONFIG);
    // The expected news config holds 10 under tag 3 although the request never sets it, so the
    // codec adds that value; topic keys go under tag 1 and custom topics under tag 2.
    news.setInt(3, 10);
    news.addString(1, "h");
    news.addString(1, "w");
    news.addString(2, "mars rover");
    assertArrayEquals(news.toByteArray(), sent.getProtoBuf(44).toByteArray());
    ProtoBuf location = new ProtoBuf(LOCATION);
    location.addDouble(1, 51.5);
    location.addDouble(2, -0.125);
    // Only latitude and longitude are expected; the accuracy of 10f given to GenieLocation does
    // not appear in the location message.
    assertArrayEquals(location.toByteArray(), sent.getProtoBuf(1).toByteArray());
    // The fake location is a string at tag 6 of the message under tag 43.
    assertEquals("Paris", sent.getProtoBuf(43).getString(6));

    // Without a filter the default sections are asked for, and without news no news config.
    GenieRequest plain = new GenieRequest();
    plain.setNewsTopics(Arrays.asList(new NewsTopic("h")));
    sent = wire(codec.createGenieRequestProto(plain), GENIE_REQUEST);
    assertArrayEquals(config(4, 8, 14), sent.getProtoBuf(6).toByteArray());
    // News topics alone do not bring in tag 44 here, and with no location set, neither location
    // message is sent.
    assertFalse(sent.has(44) || sent.has(1) || sent.has(43));
  }

  @Test
  public void responseGivesNewsAndWeatherItems() throws Exception {
    ProtoBuf story = new ProtoBuf(NEWS_STORY);
    String[] fields = {"Title", "https://news.example/1", null, "guid-1", null, null, "w", "World",
        "Snippet", "https://news.example/1.jpg", "Source"};
    // Tag n takes fields[n-1]. The nulls leave tags 3, 5 and 6 unset, and tag 6 is then set as a
    // long below.
    for (int tag = 1; tag <= fields.length; tag++) {
      if (fields[tag - 1] != null) {
        story.setString(tag, fields[tag - 1]);
      }
    }
    // The story timestamp is a long under tag 6, and getTimestamp returns it unchanged.
    story.setLong(6, 1700000000000L);
    ProtoBuf now = condition(1000L, 5000L, "Sunny");
    now.setString(4, "icon-sunny");
    // Temperature goes at tag 6, high at tag 7, sunrise at tag 12 and chance of precipitation at
    // tag 15; the low is left unset.
    now.setInt(6, -3);
    now.setInt(7, 4);
    now.setString(12, "6:10");
    now.setInt(15, 40);
    ProtoBuf weather = new ProtoBuf(WEATHER_FORECAST);
    weather.setString(1, "Springfield");
    weather.setProtoBuf(2, now);
    weather.addProtoBuf(3, condition(0L, 86400000L, "Day 1"));
    weather.addProtoBuf(3, condition(86400000L, 172800000L, "Day 2"));
    weather.addProtoBuf(4, condition(6000L, 9000L, "Hour"));
    ProtoBuf eventId = new ProtoBuf(EVENT_ID);
    eventId.setLong(1, 77L);
    ProtoBuf response = new ProtoBuf(GENIE_RESPONSE);
    response.addProtoBuf(1, entry(16, weather));
    // An entry of kind 4 yields no item, so three entries give two items.
    response.addProtoBuf(1, entry(4, new ProtoBuf(SUGGESTION)));
    response.addProtoBuf(1, entry(15, story));
    response.setProtoBuf(2, eventId);

    List<DashboardItem> items =
        codec.parseGenieResponse(new GenieRequest(), wire(response, GENIE_RESPONSE));
    assertEquals(2, items.size());
    WeatherForecastItem forecast = (WeatherForecastItem) items.get(0);
    assertEquals("Springfield", forecast.getLocation());
    assertEquals("Day 2", forecast.getForecasts().get(1).getDescription());
    assertEquals("Hour", forecast.getHourlyData().get(0).getDescription());
    // 3000 falls within the current condition's span of 1000 to 5000.
    WeatherCondition current = forecast.getCurrentCondition(3000L);
    assertEquals("Sunny", current.getDescription());
    assertEquals("icon-sunny", current.getImageUrl());
    assertEquals(-3, current.getTemperature());
    assertEquals(4, current.getHighTemp());
    // The unset low comes back as -999.
    assertEquals(-999, current.getLowTemp());
    assertEquals("6:10", current.getSunrise());
    assertEquals(40, current.getProbPrecipitation());
    // The day conditions carry no temperature, and hasTemperature reports that.
    assertFalse(forecast.getForecasts().get(0).hasTemperature());

    NewsItem news = (NewsItem) items.get(1);
    assertEquals(Arrays.asList("w", "World", "Title", "https://news.example/1",
        "https://news.example/1.jpg", "Source", "guid-1", "Snippet"),
        Arrays.asList(news.getTopicId(), news.getCategoryTitle(), news.getTitle(),
            news.getLinkUrl(), news.getThumbnailUrl(), news.getSource(), news.getGuid(),
            news.getSnippet()));
    assertEquals(1700000000000L, news.getTimestamp());
    // Log info: the response's event id and the entry's place in the response.
    assertArrayEquals(eventId.toByteArray(), news.getEventId());
    // The index counts every entry of the response, including the one that gave no item, so the
    // story gets 2 although it is only the second item.
    assertEquals(2, news.getIndex());
    assertEquals(0, forecast.getIndex());
  }

  @Test
  public void logRequestNeedsAnEventId() throws Exception {
    // With a null event id, the codec returns null instead of a message.
    assertNull(codec.encodeLogRequest(new GenieLogRequest(null, 3, 1)));
    ProtoBuf eventId = new ProtoBuf(EVENT_ID);
    eventId.setLong(1, 77L);
    ProtoBuf log = codec.encodeLogRequest(new GenieLogRequest(eventId.toByteArray(), 3, 1));
    assertArrayEquals(eventId.toByteArray(), log.getProtoBuf(2).toByteArray());
    // The two numbers passed in land under tags 5 and 4, and tag 3 carries 2.
    assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(log.getInt(5), log.getInt(4), log.getInt(3)));
  }
}
