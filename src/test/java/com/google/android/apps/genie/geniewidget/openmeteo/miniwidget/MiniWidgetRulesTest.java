/*
 * Tests two rules the widget's data follows by setting data directly on the shared
 * MiniWidgetModel. News is dropped by the controller's removeStaleNews once the data is more than
 * TWO_DAYS old, while the weather stays; the boundary is checked at exactly two days and at one
 * millisecond more. Stories are taken round-robin across topics, in the order the topics first
 * appear.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;

import host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the widget: which stories it shows and when news is too old to show. */
@RunWith(RobolectricTestRunner.class)
public class MiniWidgetRulesTest {

  /**
   * Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
   */
  private static final long TWO_DAYS = 2L * 24 * 60 * 60 * 1000;

  private GenieApplication app;
  private MiniWidgetModel model;

  @Before
  public void setUp() {
    app = (GenieApplication) AndroidHost.app();
    model = app.getMiniWidgetModel();
  }

  @Test
  public void newsOlderThanTwoDaysIsDroppedAndTheWeatherKept() {
    // Exactly two days old still counts as fresh; only data strictly older is dropped.
    assertTrue(newsKeptAtAge(TWO_DAYS));
    assertFalse(newsKeptAtAge(TWO_DAYS + 1));
    assertNotNull(model.getWeatherForecast());
  }

  @Test
  public void storiesAreTakenFromEachTopicInTurn() {
    // Topic a has three stories, b one and c two; asking for four gives one each from a, b and c,
    // then wraps back to A2.
    model.setData(true, true, Arrays.<DashboardItem>asList(story("a", "A1"), story("a", "A2"),
        story("a", "A3"), story("b", "B1"), story("c", "C1"), story("c", "C2")), 0);
    List<String> titles = new ArrayList<String>();
    for (NewsItem story : model.getNewsStories(4)) {
      titles.add(story.getTitle());
    }
    assertEquals(Arrays.asList("A1", "B1", "C1", "A2"), titles);
  }

  /**
   * Gives the model news and weather of the given age on the controller's clock, drops stale news
   * and tells whether the news stayed. Repeats when the clock ticked meanwhile, so the age is exact.
   */
  private boolean newsKeptAtAge(long age) {
    while (true) {
      // The clock is read before and after the calls; if the millisecond changed in between, the
      // age seen by removeStaleNews could be off by one, which matters at the TWO_DAYS boundary,
      // so the loop tries again.
      long now = System.currentTimeMillis();
      model.setData(true, true,
          Arrays.<DashboardItem>asList(story("a", "A1"), new WeatherForecastItem("London")),
          now - age);
      app.getMiniWidgetController().removeStaleNews();
      if (System.currentTimeMillis() == now) {
        return !model.getNewsStories().isEmpty();
      }
    }
  }

  private static NewsItem story(String topic, String title) {
    // The topic fills both of the first two arguments, and the link is built from the title.
    return new NewsItem(topic, topic, title, "https://news.example.org/" + title, null, "Source",
        0L, title, "");
  }
}
