package com.google.android.apps.genie.geniewidget.openmeteo.model;

/**
 * A class representing one single news topic.
 */
public class NewsTopic {
  public final String topicKey;
  public final String topicName; // Can be NULL.

  /**
   * @param key The entity id corresponding to the topic
   * @param name The name of the topic
   */
  public NewsTopic(String key, String name) {
    this.topicKey = key;
    this.topicName = name;
  }

  /**
   * @param key The entity id only.
   */
  public NewsTopic(String key) {
    this.topicKey = key;
    this.topicName = null;
  }

  /**
   * Equality and hashCode use only topicKey and ignore topicName, so the key must be non-null.
   * Both methods dereference it.
   */
  @Override
  public boolean equals(Object object) {
    boolean retval = false;
    if (object instanceof NewsTopic) {
      NewsTopic newsTopic = (NewsTopic) object;
      retval = newsTopic.topicKey.equals(topicKey);
    }
    return retval;
  }

  @Override
  public int hashCode() {
    return topicKey.hashCode();
  }

  @Override
  public String toString() {
    return "{" + topicKey + ", " + topicName + "}";
  }
}
