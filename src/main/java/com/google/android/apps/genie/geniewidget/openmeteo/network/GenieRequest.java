/*
 * Carries the parameters of a feed request: an optional location, a fake location, news and custom
 * topic lists and an integer type filter. MASFConnection encodes it through GenieProtoCodec,
 * copying it first to build a location-free cache key.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.network;

import com.google.android.apps.genie.geniewidget.openmeteo.model.GenieLocation;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for Genie data.
 */
public class GenieRequest {
  private GenieLocation location;

  private String categoryRestrict;
  private String sessionCookie;
  private String fakeLocation;
  /**
   * Starts empty and may hold duplicates, since addTypeFilter appends without checking.
   */
  private ArrayList<Integer> typeFilter = new ArrayList<Integer>();

  private List<NewsTopic> newsTopics;

  private List<NewsTopic> customTopics;

  public GenieRequest() {
    this.location = null;
  }

  /**
   * Shallow copy: the topic lists, the location object and the type filter list are shared with
   * the source, so addTypeFilter or removeTypeFilter on either request changes both, while
   * setLocation only rebinds this copy's field.
   */
  public GenieRequest(GenieRequest req) {
    this.location = req.location;
    this.categoryRestrict = req.categoryRestrict;
    this.sessionCookie = req.sessionCookie;
    this.fakeLocation = req.fakeLocation;
    this.newsTopics = req.newsTopics;
    this.customTopics = req.customTopics;
    this.typeFilter = req.typeFilter;
  }

  public GenieLocation getLocation() {
    return location;
  }

  public void setLocation(GenieLocation ll) {
    location = ll;
  }

  public String getCategoryRestrict() {
    return this.categoryRestrict;
  }

  public void setNewsTopics(List<NewsTopic> topics) {
    this.newsTopics = topics;
  }

  public void setCustomTopics(List<NewsTopic> topics) {
    this.customTopics = topics;
  }

  public List<NewsTopic> getNewsTopics() {
    return this.newsTopics;
  }

  public List<NewsTopic> getCustomTopics() {
    return this.customTopics;
  }

  public void addTypeFilter(int configId) {
    this.typeFilter.add(configId);
  }

  public void removeTypeFilter(int configId) {
    // Boxing selects List.remove(Object), which removes the first equal value; with filter [5, 2],
    // removeTypeFilter(2) removes the value 2, whereas remove(int) would try index 2 and throw.
    // Absent values leave the list unchanged.
    this.typeFilter.remove(new Integer(configId));
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList<Integer> getTypeFilter() {
    return typeFilter;
  }

  public String getSessionCookie() {
    return sessionCookie;
  }

  public String getFakeLocation() {
    return fakeLocation;
  }

  public void setFakeLocation(String fakeLocation) {
    this.fakeLocation = fakeLocation;
  }

  @Override
  public String toString() {
    // Builds one line per field, with a bracketed placeholder for each null one.
    return new StringBuilder().
        append("GenieRequest ").
        append(location != null ? location.getLat() + "," + location.getLng() : "[no location]").
        append("\n").
        append(fakeLocation != null ? "fakeLocation: " + fakeLocation : "[no fake location]").
        append("\n").
        append(categoryRestrict != null ? " catId:" + categoryRestrict : "[no category restrict]").
        append("\n").
        append(sessionCookie != null ? " (authenticated)" : "[no session cookie]").
        append("\n").
        append(typeFilter != null ? " type: " + typeFilter : "[no type filter]").
        append("\n").
        append(newsTopics != null ? "news topics: " + newsTopics.toString() : "[no news topics]").
        append("\n").
        append(customTopics != null ? "custom topics: " + customTopics.toString() : "[no custom]").
        toString();
  }

}
