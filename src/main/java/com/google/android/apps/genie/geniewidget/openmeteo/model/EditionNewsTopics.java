/*
 * Keeps a language edition's news topics in insertion order together with the edition's locale;
 * since NewsTopic equality uses only the key, adding a topic whose key is already present leaves
 * the set unchanged.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.model;

import java.util.LinkedHashSet;
import java.util.Locale;

public class EditionNewsTopics {

  private LinkedHashSet<NewsTopic> topics;

  private Locale editionLocale;

  public EditionNewsTopics() {
    topics = new LinkedHashSet<NewsTopic>();
    editionLocale = null;
  }

  public void addTopic(String key, String topicName) {
    topics.add(new NewsTopic(key, topicName));
  }

  public void clearTopics() {
    // Replaces the set instead of clearing it, so a set previously returned by getAllTopics keeps
    // its old topics.
    topics = new LinkedHashSet<NewsTopic>();
  }

  public LinkedHashSet<NewsTopic> getAllTopics() {
    return topics;
  }

  public boolean isPopulated() {
    return !topics.isEmpty();
  }

  public void setEditionLocale(Locale locale) {
    editionLocale = locale;
  }

  public Locale getEditionLocale() {
    return editionLocale;
  }
}
